package com.galberia.yeyochily;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Tells whether the device has a connected network. AudioCacheService hands it the app's context.
 */
public final class ConnectivityChecker {
    static Context context;

    private ConnectivityChecker() {
    }

    /**
     * False while context is unset, and when there is no connectivity service or no active
     * network.
     */
    static boolean isAvailable() {
        ConnectivityManager manager = context == null ? null
                : (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = manager == null ? null : manager.getActiveNetworkInfo();
        return network != null && network.isConnected();
    }
}
