package com.galberia.yeyochily;

import android.widget.Toast;

/**
 * Closes the progress dialog and tells the user the track info could not be read.
 */
final class Audioplayer_1582430445_83838702d7_TrackInfoFailureToast implements Runnable {
    final Audioplayer_Activity outer;

    Audioplayer_1582430445_83838702d7_TrackInfoFailureToast(Audioplayer_Activity a) {
        this.outer = a;
    }

    @Override
    public final void run() {
        this.outer.removeDialog(3);
        // Dialog 3 is removed first so it does not stay on screen under the message.
        Toast.makeText(this.outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
