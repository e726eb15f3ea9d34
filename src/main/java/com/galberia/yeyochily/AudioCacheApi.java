package com.galberia.yeyochily;

/**
 * The audio cache as its users see it.
 */
public interface AudioCacheApi {
    /**
     * Called only when an item's state really changes, not on every set.
     */
    interface StatusListener {
        void onStatusChanged(String key, CacheItem.State status);
    }
}
