package com.galberia.yeyochily;

import android.widget.Toast;

final class Audioplayer_Activity$19 implements Runnable {

    final Audioplayer_Activity this$0;

    @Override
    public void run() {
        this$0.removeDialog(3);
        // Duration 1 is Toast.LENGTH_LONG.
        Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
    }

    Audioplayer_Activity$19(Audioplayer_Activity audioplayer) {
        this$0 = audioplayer;
    }
}
