/*
 * Request states that PlaylistManager persists by name, grouped into load, expand and save phases.
 */
package com.zennorex.kalthoum.music;

/**
 * The state of the PlaylistManager's last request, kept in its private preferences.
 */
public enum PlaylistStatus {
    UNKNOWN,
    LOADING, FRESH, STALE, NOT_FOUND, ERROR_LOADING, CANCELLED_LOADING,
    EXPANDING, EXPANDED, CANCELLED_EXPANDING, ERROR_EXPANDING,
    SAVING, SAVED, ERROR_SAVING
}
