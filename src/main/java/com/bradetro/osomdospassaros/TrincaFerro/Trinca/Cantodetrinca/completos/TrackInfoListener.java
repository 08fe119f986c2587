/*
 * A callback for a finished track-info lookup; its implementations treat a null info as no data.
 */
package com.bradetro.osomdospassaros.TrincaFerro.Trinca.Cantodetrinca.completos;

interface TrackInfoListener {
    void onTrackInfo(TrackInfo info);
}
