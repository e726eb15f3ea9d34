package com.galberia.yeyochily;

final class Audioplayer_1582430445_83838702d7$18 implements Runnable {
    final Audioplayer_1582430445_83838702d7 outer;
    final AudioItem item;

    Audioplayer_1582430445_83838702d7$18(Audioplayer_1582430445_83838702d7 a, AudioItem item) {
        this.outer = a;
        this.item = item;
    }

    @Override
    public final void run() {
        // Fallback that shows the info dialog with only the title and path. Unlike the callback,
        // access$5100 runs before the fields are filled.
        this.outer.removeDialog(3);
        Audioplayer_1582430445_83838702d7.access$4900(this.outer);
        Audioplayer_1582430445_83838702d7.access$5100(this.outer);
        this.outer.infoTitle = this.item.title;
        this.outer.infoArtist = "";
        this.outer.infoAlbum = "";
        this.outer.infoGenre = "";
        this.outer.infoComment = "";
        this.outer.infoPath = this.item.path;
        Audioplayer_1582430445_83838702d7.access$4700(this.outer);
        this.outer.infoDialogShowing = true;
        this.outer.showDialog(2);
    }
}
