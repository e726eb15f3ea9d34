package com.galberia.yeyochily;

/**
 * The result of a song data request: the cached file of the song, or null when there is none.
 */
public class PlaylistResult {
    /**
     * Null when the request produced no cached file; check before opening.
     */
    final String path;

    PlaylistResult(String path) {
        this.path = path;
    }
}
