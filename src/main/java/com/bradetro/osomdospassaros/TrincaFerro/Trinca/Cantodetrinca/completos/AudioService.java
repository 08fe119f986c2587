/*
 * Shares one playlist across threads through a volatile static field; whichever of the two
 * callbacks ran last decides it.
 */
package com.bradetro.osomdospassaros.TrincaFerro.Trinca.Cantodetrinca.completos;

/**
 * Keeps the playlist the player was last told about by a playlist manager.
 */
final class AudioService {
    /**
     * Null until a playlist has been loaded or expanded.
     */
    static volatile Playlist playlist;

    static void onPlaylistLoaded(Playlist loaded) {
        playlist = loaded;
    }

    static void onPlaylistExpanded(Playlist expanded) {
        playlist = expanded;
    }
}
