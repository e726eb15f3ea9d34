package com.galberia.yeyochily;

final class Audioplayer_Activity$18 implements Runnable {

    final Audioplayer_Activity this$0;
        final AudioItem val$item;

    /**
     * Shows the info dialog with only the item's title and description when no track info is
     * available.
     */
    @Override
    public void run() {
        this$0.removeDialog(3);
        Audioplayer_Activity.clearTrackInfo(this$0);
        // Views refresh here before the fields are filled and trackInfoReady is set, unlike in the
        // TrackInfoCallback path.
        Audioplayer_Activity.updateViews(this$0);
        this$0.infoTitle = val$item.title;
        this$0.infoArtist = "";
        this$0.infoAlbum = "";
        this$0.infoGenre = "";
        this$0.infoComment = "";
        this$0.infoDescription = val$item.description;
        Audioplayer_Activity.resetDisplay(this$0);
        this$0.trackInfoReady = true;
        this$0.showDialog(2);
    }

    Audioplayer_Activity$18(Audioplayer_Activity audioplayer, AudioItem audioitem) {
        this$0 = audioplayer;

        val$item = audioitem;
    }
}
