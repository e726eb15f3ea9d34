package com.galberia.yeyochily;

/**
 * Receives the tags read from a track's cached file, on the main thread.
 */
interface TrackInfoCallback {
    /**
     * Runs on the main thread, so it may touch views directly.
     */
    void onTrackInfo(TrackInfo info);
}
