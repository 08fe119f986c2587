/*
 * Names each stage of loading, saving and expanding a playlist, with its outcomes.
 */
package com.bradetro.osomdospassaros.TrincaFerro.Trinca.Cantodetrinca.completos;

/**
 * A playlist manager's status. The managers persist it by name().
 */
enum PlaylistStatus {
    /**
     * Since the status is stored by name(), renaming a constant changes what gets stored.
     */
    UNKNOWN, LOADING, STALE, FRESH, NOT_FOUND, ERROR_LOADING, SAVING, SAVED, ERROR_SAVING,
    EXPANDING, EXPANDED, ERROR_EXPANDING, CANCELLED_LOADING, CANCELLED_EXPANDING
}
