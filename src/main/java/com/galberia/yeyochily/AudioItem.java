package com.galberia.yeyochily;

/**
 * One track of a playlist: where its audio is, and what is shown for it.
 */
public class AudioItem {
    /**
     * All fields start as empty strings rather than null.
     */
    String path = "";
    String title = "";
    String description = "";
    String type = "";

    @Override
    public String toString() {
        // Shown as the track's row in the player's list
        return title;
    }
}
