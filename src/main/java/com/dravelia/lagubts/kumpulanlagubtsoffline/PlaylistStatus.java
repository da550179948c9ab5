/*
 * The steps a playlist goes through in Audio455533_PlaylistManager: loading its file, expanding it
 * from the track arrays and saving it, each with success, failure and cancel outcomes.
 */
package com.dravelia.lagubts.kumpulanlagubtsoffline;

/**
 * What Audio455533_PlaylistManager is doing or last did. It is stored by name in a shared preference, so the names must not change.
 */
public enum PlaylistStatus {
    UNKNOWN,
    LOADING,
    // Loaded from its file, and the file was young enough.
    FRESH,
    // The file was older than the maximum age (or dated in the future).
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
