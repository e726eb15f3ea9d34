package com.galberia.yeyochily;

/**
 *         Listener to receive the result of a song data request.
 */
final class Audioplayer_Activity$16 implements PlaylistCallbacks.DownloadListener {

    final Audioplayer_Activity this$0;
        final AudioItem val$item;

    @Override
    public void onError(String message, int reason) {
        // Only reasons -3 and -1 keep the message; any other reason is ignored.
        switch (reason) {
        case -3:
        case -1:
            this$0.errorMessage = message;
            break;
        }
    }

    @Override
    public void onResult(PlaylistResult result) {
        // Every result, successful or not, goes to the activity's handler along with the item it
        // was requested for.
        Audioplayer_Activity.handleSongResult(this$0, val$item, result);
    }

    Audioplayer_Activity$16(Audioplayer_Activity audioplayer, AudioItem audioitem) {
        this$0 = audioplayer;
        val$item = audioitem;
    }
}
