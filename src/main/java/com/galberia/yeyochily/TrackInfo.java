package com.galberia.yeyochily;

/**
 * Tags of an audio file; a missing tag is empty.
 */
public class TrackInfo {
    /**
     * Start empty rather than null, so an unread tag shows as nothing.
     */
    String artist = "";
    String album = "";
    String genre = "";
}
