package com.galberia.yeyochily;

final class Audioplayer_1582430445_83838702d7_SongResultListener implements PlaylistCallbacks.DownloadListener {
    final Audioplayer_Activity outer;
    final AudioItem item;

    Audioplayer_1582430445_83838702d7_SongResultListener(Audioplayer_Activity a, AudioItem item) {
        this.outer = a;
        this.item = item;
    }

    @Override
    public final void onResult(PlaylistResult result) {
        // Every result, failed ones too, goes to handleSongResult, which refreshes the status
        // line.
        Audioplayer_Activity.handleSongResult(this.outer, this.item, result);
    }

    @Override
    public final void onError(String msg, int cause) {
        // Only a missing connection or a failed download updates the error message. Any other
        // status leaves it as it was.
        if (cause == PlaylistCallbacks.ERROR_NO_CONNECTION || cause == PlaylistCallbacks.ERROR_DOWNLOAD) {
            this.outer.errorMessage = msg;
        }
    }
}
