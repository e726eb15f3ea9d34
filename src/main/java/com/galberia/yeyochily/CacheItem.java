package com.galberia.yeyochily;

/**
 * The cache's record of one audio file: its state, the file's name in the cache directory,
 * whether it has been downloaded, and a value that the caller may set.
 */
public class CacheItem {
    public enum State { READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR }

    State state = State.READY;
    /**
     * Empty rather than null until a file name is assigned.
     */
    String fileName = "";
    boolean downloaded;
    int value;

    /**
     * A fresh record: READY, no file name, not downloaded, value zero.
     */
    static CacheItem empty() {
        return new CacheItem();
    }
}
