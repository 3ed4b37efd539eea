/*
 * Lists the states a playlist can be in: UNKNOWN, LOADING and its outcomes, and an in-progress,
 * done, error and sometimes cancelled value for expanding and saving.
 */
package com.cyrevik.nihayat_alalam;

/**
 * What a playlist manager last did with its screen's playlist. The managers store its name in
 * their preferences and send it in their broadcasts.
 */
public enum PlaylistStatus {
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
