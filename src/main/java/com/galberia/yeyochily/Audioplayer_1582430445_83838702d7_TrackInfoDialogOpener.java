/*
 * Fills the activity's info fields for one track from a TrackInfo result, then swaps dialog 3 for
 * dialog 2.
 */
package com.galberia.yeyochily;

final class Audioplayer_1582430445_83838702d7_TrackInfoDialogOpener implements TrackInfoCallback {
    final Audioplayer_Activity outer;
    final AudioItem item;

    Audioplayer_1582430445_83838702d7_TrackInfoDialogOpener(Audioplayer_Activity a, AudioItem item) {
        this.outer = a;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
        this.outer.removeDialog(3);
        Audioplayer_Activity.clearTrackInfo(this.outer);
        this.outer.infoTitle = this.item.title;
        // A null result leaves artist, album and genre blank; the comment is blank in both cases.
        if (info != null) {
            this.outer.infoArtist = info.artist;
            this.outer.infoAlbum = info.album;
            this.outer.infoGenre = info.genre;
        } else {
            this.outer.infoArtist = "";
            this.outer.infoAlbum = "";
            this.outer.infoGenre = "";
        }
        this.outer.infoComment = "";
        this.outer.infoPath = this.item.path;
        Audioplayer_Activity.resetDisplay(this.outer);
        this.outer.trackInfoReady = true;
        // Runs after every field and trackInfoReady are set, so the views show the new values.
        Audioplayer_Activity.updateViews(this.outer);
        this.outer.showDialog(2);
    }
}
