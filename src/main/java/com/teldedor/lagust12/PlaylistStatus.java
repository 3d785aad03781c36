package com.teldedor.lagust12;

/**
 * The state of a playlist manager's last operation, as stored for its clients.
 */
public enum PlaylistStatus {
    /**
     * Loading, expanding and saving each have a running state followed by their outcomes.
     */
    UNKNOWN, LOADING, FRESH, STALE, NOT_FOUND, ERROR_LOADING, CANCELLED_LOADING,
    EXPANDING, EXPANDED, ERROR_EXPANDING, CANCELLED_EXPANDING, SAVING, SAVED, ERROR_SAVING
}
