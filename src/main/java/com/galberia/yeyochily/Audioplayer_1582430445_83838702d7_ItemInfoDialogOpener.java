package com.galberia.yeyochily;

final class Audioplayer_1582430445_83838702d7_ItemInfoDialogOpener implements Runnable {
    final Audioplayer_Activity outer;
    final AudioItem item;

    Audioplayer_1582430445_83838702d7_ItemInfoDialogOpener(Audioplayer_Activity a, AudioItem item) {
        this.outer = a;
        this.item = item;
    }

    @Override
    public final void run() {
        // Fallback that shows the info dialog with only the title and path. Unlike the callback,
        // updateViews runs before the fields are filled.
        this.outer.removeDialog(3);
        // updateViews here sees trackInfoReady false, so the status line shows only the error
        // message or blank.
        Audioplayer_Activity.clearTrackInfo(this.outer);
        Audioplayer_Activity.updateViews(this.outer);
        this.outer.infoTitle = this.item.title;
        this.outer.infoArtist = "";
        this.outer.infoAlbum = "";
        this.outer.infoGenre = "";
        this.outer.infoComment = "";
        // infoDescription stays empty from clearTrackInfo; dialog 2 shows the title plus any
        // non-empty fields.
        this.outer.infoPath = this.item.path;
        Audioplayer_Activity.resetDisplay(this.outer);
        this.outer.trackInfoReady = true;
        this.outer.showDialog(2);
    }
}
