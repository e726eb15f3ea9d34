package com.galberia.yeyochily;

/**
 * Callbacks of the audio player's requests.
 */
public final class PlaylistCallbacks {
    /** The download of the song failed. */
    static final int ERROR_DOWNLOAD = -1;
    /** The song could not be fetched, as there is no network. */
    static final int ERROR_NO_CONNECTION = -3;

    /**
     * Holds constants and the listener type only; never instantiated.
     */
    private PlaylistCallbacks() {
    }

    /**
     * Receives the result of a song data request: onError comes before a result that has no
     * file.
     */
    interface DownloadListener {
        /**
         * A failed request still reaches here, with a null path.
         */
        void onResult(PlaylistResult result);

        void onError(String message, int reason);
    }
}
