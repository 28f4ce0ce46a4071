/*
 * Status values for the load, expand and save stages, each with in-progress, done, error and
 * cancelled forms, plus UNKNOWN, FRESH, STALE and NOT_FOUND.
 */
package com.callera.kendangkoplo;

/**
 * Where a playlist manager stands. The managers store the constant's name in their preferences,
 * so a renamed constant no longer reads back.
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
