package com.galberia.yeyochily;

final class Audioplayer_Activity$17 implements TrackInfoCallback {

    final Audioplayer_Activity this$0;
        final AudioItem val$item;

    /**
     * Closes dialog 3 and shows dialog 2 with the item's own title and description plus any tag
     * data found.
     */
    @Override
    public void onTrackInfo(final TrackInfo info) {
        this$0.removeDialog(3);
        Audioplayer_Activity.clearTrackInfo(this$0);
        this$0.infoTitle = val$item.title;

        if (info != null) {
            this$0.infoArtist = info.artist;
            this$0.infoAlbum = info.album;
            this$0.infoGenre = info.genre;
        }
        else {
            this$0.infoArtist = "";
            this$0.infoAlbum = "";
            this$0.infoGenre = "";
        }

        this$0.infoComment = "";
        this$0.infoDescription = val$item.description;
        Audioplayer_Activity.resetDisplay(this$0);
        // Set before updateViews so the views show the new track info.
        this$0.trackInfoReady = true;
        Audioplayer_Activity.updateViews(this$0);
        this$0.showDialog(2);
    }

    Audioplayer_Activity$17(Audioplayer_Activity audioplayer, AudioItem audioitem) {
        this$0 = audioplayer;

        val$item = audioitem;
    }
}
