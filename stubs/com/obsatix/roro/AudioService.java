package com.obsatix.roro;

/**
 * Stand-in for the app's audio player, which is not part of this code: the playlist manager hands
 * it each playlist that it loads or expands, and it keeps the last one.
 */
public class AudioService {

    static Playlist playlist;

    static void onPlaylistLoaded(Playlist loaded) {
        playlist = loaded;
    }

    static void onPlaylistExpanded(Playlist expanded) {
        playlist = expanded;
    }
}
