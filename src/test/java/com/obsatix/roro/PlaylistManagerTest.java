/*
 * Drives PlaylistManager's load, save, expand and cancel actions directly and checks three results
 * of each: the status it persists, the local broadcasts it sends and the static current playlist
 * it shares with AudioService. Each intent goes through handle, which calls onHandleIntent on the
 * test thread, then idles the main looper so the broadcasts reach the list from setUp, and only
 * then reads the persisted status. The current playlist is static, so setUp clears it. Tests that
 * need a playlist set one first, and the save-then-load test clears it between the two steps so
 * that the load must come from the file.
 */
package com.obsatix.roro;

import android.content.Context;
import android.content.Intent;
import android.text.format.DateUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.OutputStream;
import java.util.List;

import static com.obsatix.roro.PlaylistManager.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {

    private PlaylistManager manager;
    /**
     * Filled in delivery order as broadcasts arrive on the main looper; read it only after handle
     * or TestSupport.idle.
     */
    private List<Intent> broadcasts;

    @Before
    public void setUp() {
        // create() runs only the service's onCreate, so intents reach it solely through the direct
        // calls below.
        manager = Robolectric.buildService(PlaylistManager.class).create().get();
        broadcasts = TestSupport.record(BROADCAST_PLAYLIST_LOADED, BROADCAST_PLAYLIST_NOT_LOADED,
                BROADCAST_PLAYLIST_EXPANDED, BROADCAST_PLAYLIST_SAVED, BROADCAST_ERROR);
        // Static state outlives the test instance, so every test starts with no current playlist.
        setCurrentPlaylist(null);
    }

    /**
     * Sets shuffle, repeat mode, start index and auto-play next to one track, so a trip through
     * save and load, or through expansion, can show that each of them survives.
     */
    private static Playlist playlist() {
        Playlist playlist = new Playlist("list-1", "Favourites");
        playlist.shuffle = true;
        playlist.repeatMode = 2;
        playlist.startIndex = 1;
        playlist.autoPlay = true;
        playlist.tracks.add(new Playlist.Track("a.mp3", "A", "First", "audio"));
        return playlist;
    }

    private PlaylistStatus handle(Intent intent) {
        manager.onHandleIntent(intent);
        TestSupport.idle();
        return getStatus(TestSupport.app());
    }

    /**
     * Throws if no broadcast has arrived yet.
     */
    private Intent last() {
        return broadcasts.get(broadcasts.size() - 1);
    }

    /**
     * Points each extra at a resource array; with these arrays an expansion gives two tracks, the
     * second being track2.mp3 with the title Track 2.
     */
    private static Intent expandIntent() {
        return new Intent(ACTION_EXPAND)
                .putExtra(EXTRA_FILES_RES_ID, R.array.playlist_files)
                .putExtra(EXTRA_TITLES_RES_ID, R.array.playlist_titles)
                .putExtra(EXTRA_DESCRIPTIONS_RES_ID, R.array.playlist_descriptions)
                .putExtra(EXTRA_TRACK_TYPES_RES_ID, R.array.playlist_track_types);
    }

    @Test
    public void savedPlaylistLoadsBack() {
        Playlist saved = playlist();
        setCurrentPlaylist(saved);
        assertEquals(PlaylistStatus.SAVED, handle(new Intent(ACTION_SAVE).putExtra(EXTRA_FILENAME, "list.json")));
        assertEquals(BROADCAST_PLAYLIST_SAVED, last().getAction());
        // Cleared so that the following load has to read list.json rather than find the playlist
        // still in memory.
        setCurrentPlaylist(null);

        assertEquals(PlaylistStatus.FRESH, handle(createLoadIntent(TestSupport.app(), "list.json")));
        assertEquals(BROADCAST_PLAYLIST_LOADED, last().getAction());
        // The loaded broadcast carries both the file the playlist came from and the playlist's id.
        assertEquals("list.json", last().getStringExtra(EXTRA_FILENAME));
        assertEquals("list-1", last().getStringExtra(EXTRA_PLAYLIST_ID));
        Playlist loaded = getCurrentPlaylist();
        // The loaded playlist is the same object that was handed to AudioService.
        assertSame(loaded, AudioService.playlist);
        assertEquals("Favourites", loaded.name);
        assertTrue(loaded.shuffle && loaded.autoPlay);
        assertEquals(2, loaded.repeatMode);
        assertEquals(1, loaded.startIndex);
        assertEquals(1, loaded.tracks.size());
        assertEquals("First", loaded.tracks.get(0).description);
        assertEquals("audio", loaded.tracks.get(0).trackType);
    }

    @Test
    public void loadFailuresAreReported() throws Exception {
        // A file that was never written gives NOT_FOUND, and the broadcast's status extra carries
        // the same status name.
        assertEquals(PlaylistStatus.NOT_FOUND, handle(createLoadIntent(TestSupport.app(), "missing.json")));
        assertEquals(BROADCAST_PLAYLIST_NOT_LOADED, last().getAction());
        assertEquals("NOT_FOUND", last().getStringExtra(EXTRA_STATUS));

        // An empty filename is reported with BROADCAST_ERROR rather than the not-loaded broadcast.
        assertEquals(PlaylistStatus.ERROR_LOADING, handle(createLoadIntent(TestSupport.app(), "")));
        assertEquals(BROADCAST_ERROR, last().getAction());

        // Content that is no playlist leaves the status at LOADING.
        write("junk.json", "not a playlist");
        assertEquals(PlaylistStatus.LOADING, handle(createLoadIntent(TestSupport.app(), "junk.json")));
        assertEquals("LOADING", last().getStringExtra(EXTRA_STATUS));

        // Without the max-age extra, a file saved over a day ago is stale.
        long twoDaysAgo = System.currentTimeMillis() - 2 * DateUtils.DAY_IN_MILLIS;
        // The timestamp is written in epoch milliseconds, the same unit as
        // System.currentTimeMillis.
        write("old.json", "{\"id\":\"old\",\"tracks\":[],\"timestamp\":" + twoDaysAgo + "}");
        // The intent is built by hand so that the filename is its only extra.
        assertEquals(PlaylistStatus.STALE,
                handle(new Intent(ACTION_LOAD).putExtra(EXTRA_FILENAME, "old.json")));
        assertEquals(BROADCAST_PLAYLIST_NOT_LOADED, last().getAction());
        // A stale file does not become the current playlist.
        assertNull(getCurrentPlaylist());
    }

    /**
     * Writes to the app's private files, the place where a load finds a file by its name.
     */
    private static void write(String filename, String content) throws Exception {
        try (OutputStream output = TestSupport.app().openFileOutput(filename, Context.MODE_PRIVATE)) {
            output.write(content.getBytes("UTF-8"));
        }
    }

    @Test
    public void expandReplacesTracksKeepsSettingsAndSaves() {
        setCurrentPlaylist(playlist());
        // With EXTRA_SAVE_AFTER_EXPANDING the final status is SAVED rather than an expansion
        // status, and the save writes to EXTRA_FILENAME.
        assertEquals(PlaylistStatus.SAVED, handle(expandIntent()
                .putExtra(EXTRA_SAVE_AFTER_EXPANDING, true).putExtra(EXTRA_FILENAME, "expanded.json")));
        // The first broadcast is the expansion and the last one is the save, so the expansion is
        // announced before the save.
        assertEquals(BROADCAST_PLAYLIST_EXPANDED, broadcasts.get(0).getAction());
        assertEquals(BROADCAST_PLAYLIST_SAVED, last().getAction());
        Playlist expanded = getCurrentPlaylist();
        assertSame(expanded, AudioService.playlist);
        // The id and the playback settings come from the playlist that was current, while the
        // tracks come from the resource arrays.
        assertEquals("list-1", expanded.id);
        assertTrue(expanded.shuffle && expanded.autoPlay);
        assertEquals(2, expanded.repeatMode);
        assertEquals(2, expanded.tracks.size());
        assertEquals("track2.mp3", expanded.tracks.get(1).file);
        assertEquals("Track 2", expanded.tracks.get(1).title);
        // getFileStreamPath resolves the name in the same private files directory that
        // openFileOutput writes to.
        assertTrue(TestSupport.app().getFileStreamPath("expanded.json").exists());
    }

    @Test
    public void expandOrSaveWithoutWhatTheyNeedFails() {
        // setUp left no current playlist, so there is nothing to expand.
        assertEquals(PlaylistStatus.ERROR_EXPANDING, handle(expandIntent()));
        assertEquals(BROADCAST_ERROR, last().getAction());

        setCurrentPlaylist(playlist());
        // The intent has no EXTRA_FILENAME, so the save has nowhere to write.
        assertEquals(PlaylistStatus.ERROR_SAVING, handle(new Intent(ACTION_SAVE)));
        assertEquals(BROADCAST_ERROR, last().getAction());
        assertEquals("ERROR_SAVING", last().getStringExtra(EXTRA_STATUS));
    }

    @Test
    public void cancelStopsLoadAndExpansion() {
        setCurrentPlaylist(playlist());
        // Saving first means list.json exists, so the load that follows cannot end as NOT_FOUND.
        handle(new Intent(ACTION_SAVE).putExtra(EXTRA_FILENAME, "list.json"));
        // The cancel goes in through onStartCommand, and both the load and the expansion after it
        // report cancelled, so a single cancel affects both of the next two actions.
        manager.onStartCommand(new Intent(ACTION_CANCEL), 0, 1);
        assertEquals(PlaylistStatus.CANCELLED_LOADING,
                handle(createLoadIntent(TestSupport.app(), "list.json")));
        assertEquals(PlaylistStatus.CANCELLED_EXPANDING, handle(expandIntent()));
        assertEquals(BROADCAST_ERROR, last().getAction());
    }

    @Test
    public void statusQueriesReadThePersistedStatus() {
        // Nothing is stored yet, so the status reads UNKNOWN.
        assertEquals(PlaylistStatus.UNKNOWN, getStatus(TestSupport.app()));
        String[] stored = {"LOADING", "EXPANDING", "SAVING", "FRESH"};
        // Each row pairs with the stored status at the same index, and its columns give
        // isLoadingOrExpanding, isSavingOrExpanding and isExpanding in that order; for example,
        // EXPANDING makes all three true and FRESH makes none true.
        boolean[][] expected = {
                {true, false, false}, {true, true, true}, {false, true, false}, {false, false, false}};
        for (int i = 0; i < stored.length; i++) {
            // commit() writes synchronously, so the next getStatus already sees the new value; the
            // static helpers read this STATUS key of this preference file.
            TestSupport.app().getSharedPreferences(PREFERENCE_FILE_KEY, Context.MODE_PRIVATE).edit()
                    .putString("STATUS", stored[i]).commit();
            assertEquals(stored[i], getStatus(TestSupport.app()).name());
            assertEquals(expected[i][0], isLoadingOrExpanding(TestSupport.app()));
            assertEquals(expected[i][1], isSavingOrExpanding(TestSupport.app()));
            assertEquals(expected[i][2], isExpanding(TestSupport.app()));
        }
    }
}
