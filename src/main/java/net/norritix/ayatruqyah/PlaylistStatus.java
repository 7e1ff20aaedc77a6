package net.norritix.ayatruqyah;

/**
 * The step a playlist manager is at, or the outcome of its last task. The managers store it by
 * name in their shared preferences and send it in their broadcasts.
 */
public enum PlaylistStatus {
    /**
     * Renaming a constant breaks names already stored in preferences.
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
