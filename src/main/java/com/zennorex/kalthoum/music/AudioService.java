/*
 * Holds the last loaded and last expanded playlists in volatile fields, so a write on one thread
 * is seen by readers on other threads.
 */
package com.zennorex.kalthoum.music;

/**
 * Keeps the playlists that the PlaylistManager reports. There is no player.
 */
public class AudioService {
    static volatile Playlist loadedPlaylist;
    static volatile Playlist expandedPlaylist;

    static void notifyPlaylistLoaded(Playlist playlist) {
        loadedPlaylist = playlist;
    }

    static void notifyPlaylistExpanded(Playlist playlist) {
        expandedPlaylist = playlist;
    }
}
