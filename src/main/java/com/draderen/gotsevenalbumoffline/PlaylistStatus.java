package com.draderen.gotsevenalbumoffline;

/** What a playlist manager is doing or last did; the managers persist it for other components */
public enum PlaylistStatus {
    /**
     * Persisted for other components, so renaming or reordering constants can change what a stored
     * value means.
     */
    UNKNOWN,
    LOADING,
    FRESH,
    STALE,
    NOT_FOUND,
    ERROR_LOADING,
    CANCELLED_LOADING,
    EXPANDING,
    EXPANDED,
    ERROR_EXPANDING,
    CANCELLED_EXPANDING,
    SAVING,
    SAVED,
    ERROR_SAVING
}
