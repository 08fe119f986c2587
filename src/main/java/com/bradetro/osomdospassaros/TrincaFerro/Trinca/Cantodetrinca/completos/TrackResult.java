/*
 * Carries the code of the clicked track-dialog button as one final int, fixed at construction.
 */
package com.bradetro.osomdospassaros.TrincaFerro.Trinca.Cantodetrinca.completos;

/**
 * The button of the track dialog that was clicked (DialogInterface.BUTTON_*).
 */
final class TrackResult {
    final int which;

    TrackResult(int which) {
        this.which = which;
    }
}
