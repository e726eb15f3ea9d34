package com.galberia.yeyochily;

/**
 * What a playlist manager is doing or how its last request ended. The name is stored in
 * preferences and sent in broadcasts.
 */
public enum PlaylistStatus {
    /**
     * Stored by name, so renaming a constant breaks stored values.
     */
    UNKNOWN,
    LOADING, FRESH, STALE, NOT_FOUND, ERROR_LOADING, CANCELLED_LOADING,
    EXPANDING, EXPANDED, ERROR_EXPANDING, CANCELLED_EXPANDING,
    SAVING, SAVED, ERROR_SAVING
}
