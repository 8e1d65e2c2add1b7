/*
 * Serves LOAD, EXPAND, SAVE and CANCEL requests for a single current playlist held in a static
 * field shared by all requests. LOAD, EXPAND and SAVE run in turn on the IntentService worker
 * thread, while CANCEL acts at once on the main thread by setting volatile flags that the worker
 * and the PlaylistStore or PlaylistExpander in use check. Every step goes through setStatus, which
 * commits the status to shared preferences before the matching local broadcast is sent. A
 * successful LOAD or EXPAND also hands the playlist to AudioService, and EXPAND can chain into a
 * save.
 */
package com.obsatix.roro;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Loads, expands and saves playlists one request at a time on the IntentService worker thread.
 * Outcomes go out as local broadcasts. Each status change is also written to shared preferences,
 * so the static queries below can read it without a reference to the service.
 */
public class PlaylistManager extends IntentService {

    // unique status-related actions, broadcast events and extras that dispatchers should include in their Intents
    private static final String ACTION_PREFIX = "com.obsatix.roro.Audioplayer_1606519825_dffa18040e.PlaylistManager.";

    /**
     * Each action is matched with equals in onHandleIntent; an Intent with any other action, or
     * none, is ignored without a status change.
     */
    static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

    private static final String BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";

    /**
     * Every broadcast here adds CATEGORY_DEFAULT, so a receiving IntentFilter must list that
     * category as well as the action to match.
     */
    static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
    static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
    static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
    static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
    /**
     * Covers every failure and cancellation of all three actions; EXTRA_STATUS tells them apart.
     */
    static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";

    /**
     * Extras use a different prefix from actions and broadcasts, so senders and receivers must use
     * these constants rather than build keys from ACTION_PREFIX.
     */
    private static final String EXTRA_PREFIX = "com.obsatix.roro.PlaylistManager.extra.";

    static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
    static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
    static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
    static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    /**
     * Read only by EXPAND; false when absent.
     */
    static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
    static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
    /**
     * Holds a PlaylistStatus name as a string, so receivers convert it with valueOf.
     */
    static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
    /**
     * Private; other classes set it through createLoadIntent, which passes zero.
     */
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";

    /**
     * Shared by persistStatus and getStatus; renaming it leaves any previously stored status
     * unreadable.
     */
    static final String PREFERENCE_FILE_KEY = "com.obsatix.roro.Audioplayer_1606519825_dffa18040e.PlaylistManager";
    /**
     * The only key in that preference file; every status of every action overwrites it.
     */
    private static final String PREFERENCE_STATUS_KEY = "STATUS";

    /**
     * Set in onCreate; every broadcast helper needs it, so they work only after the service has
     * been created.
     */
    private LocalBroadcastManager broadcastManager;

    /**
     * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
     * runs on the worker thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Set on the main thread by ACTION_CANCEL and checked by the worker after a load and before an
     * expansion.
     */
    private volatile boolean cancelled;

    /**
     * Replaced on every load and save; the main thread flags it CANCELLED to stop work in
     * progress.
     */
    private volatile Playlist.PlaylistStore playlistStore;

    /**
     * Replaced on each expansion; onStartCommand and onDestroy cancel it from the main thread.
     */
    private volatile Playlist.PlaylistExpander playlistExpander;

    /**
     * Static so it outlives a single request and can be read through getCurrentPlaylist; replaced
     * only after a successful load or expansion.
     */
    private static Playlist currentPlaylist;

    /**
     * Returns null when the store is cancelled or FAILED (status stays LOADING), when the data is
     * too old (STALE), when the file is missing (NOT_FOUND) or on other I/O errors
     * (ERROR_LOADING).
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist playlist = null;
        // Because the field is replaced on every load, a CANCEL that arrived before this line
        // flagged the old store, and the new one sees it only through the cancelled flag.
        playlistStore = new Playlist.PlaylistStore();
        if (playlistStore != null) {
            try {
                // Taken before loading, so time spent reading the file does not count toward the
                // age.
                long currentTimeStamp = System.currentTimeMillis();
                // openFileInput throws FileNotFoundException when the file is absent, and the
                // first catch turns that into NOT_FOUND.
                playlistStore.load(this, filename);
                if (!playlistStore.isCancelled() && playlistStore.flag != Playlist.PlaylistStore.PlaylistStoreFlag.FAILED) {
                    long timeStampAge = currentTimeStamp - playlistStore.timestamp;
                    // A maxAgeMillis of zero or less turns the age check off. A negative age,
                    // where the stored timestamp is later than now, counts as stale. With the
                    // one-day limit of 86400000, data stored 90000000 ms ago is STALE.
                    if (maxAgeMillis <= 0L || ((timeStampAge >= 0L) && (timeStampAge <= maxAgeMillis))) {
                        // The playlist is built from the parsed JSON and handed to AudioService
                        // before onHandleIntent sets currentPlaylist or broadcasts.
                        playlist = new Playlist(playlistStore, this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ioe) {
                ioe.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * A null playlist or a null or empty filename fails at once with ERROR_SAVING; a null filename
     * is left out of the error broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);
        // A new store holds the playlist to write; onDestroy leaves it alone while the status is
        // SAVING.
        playlistStore = new Playlist.PlaylistStore(playlist);
        if (playlistStore != null) {
            try {
                playlistStore.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                // The saved broadcast carries only the filename, not the playlist id.
                broadcastPlaylistSaved(filename);
            } catch (IOException ioe) {
                ioe.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filename, null);
            }
        }
    }

    /**
     * Every transition is written through, so status readers in other components see it as soon as
     * it changes.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        persistStatus(PREFERENCE_STATUS_KEY, status);
    }

    /**
     * Returns UNKNOWN when nothing was stored yet. valueOf throws on a stored name that is no
     * longer a PlaylistStatus constant, so renaming a constant breaks reading older values.
     */
    static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedPreferences =
                contextWrapper.getSharedPreferences(PREFERENCE_FILE_KEY, Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            if (sharedPreferences.contains(PREFERENCE_STATUS_KEY)) {
                // The default passed to getString only matters if the key is absent, which
                // contains has already ruled out.
                status = PlaylistStatus.valueOf(sharedPreferences.getString(
                        PREFERENCE_STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
            }
        }
        return status;
    }

    /**
     * Carries EXTRA_FILENAME only and no status extra, as the action itself means SAVED.
     */
    private void broadcastPlaylistSaved(String filename) {
        Intent localIntent = new Intent();
        localIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        localIntent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(localIntent);
    }

    /**
     * Stores a status in the shared preferences so that it can be read back with {@link #getStatus(ContextWrapper)}.
     * @param preferenceKey Preference key
     * @param preferenceVal The status to associate with the preference key.
     */
    private void persistStatus(String preferenceKey, PlaylistStatus preferenceVal) {
        // getSharedPreferences returns the same cached instance per name within a process, so
        // opening it on every status change is cheap after the first time.
        SharedPreferences sharedPreferences = getSharedPreferences(PREFERENCE_FILE_KEY, Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            SharedPreferences.Editor sharedPrefsEditor = sharedPreferences.edit();
            if (sharedPrefsEditor != null) {
                sharedPrefsEditor.putString(preferenceKey, preferenceVal.name());
                // commit writes synchronously, so the status is stored before any broadcast that
                // follows setStatus is sent.
                sharedPrefsEditor.commit();
            }
        }
    }

    /**
     * EXTRA_STATUS carries the current status, so setStatus must run before this call. Null
     * arguments are left out of the Intent.
     */
    private void broadcastError(String playlistFilename, String playlistId) {
        Intent localIntent = new Intent();
        localIntent.setAction(BROADCAST_ERROR);
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        localIntent.putExtra(EXTRA_STATUS, status.name());
        if (playlistFilename != null) {
            localIntent.putExtra(EXTRA_FILENAME, playlistFilename);
        }
        if (playlistId != null) {
            localIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(localIntent);
    }

    /**
     * An explicit Intent naming this class, so it reaches this service without any intent filter.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // Zero disables the age check in loadPlaylist; without this extra onHandleIntent would
        // apply a one-day limit.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Based on the persisted value, so it reports the last status written even when the service is
     * not running.
     */
    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return status.equals(PlaylistStatus.LOADING) || status.equals(PlaylistStatus.EXPANDING);
    }

    /**
     * Reads the stored status, so a process that died while SAVING or EXPANDING leaves this true
     * until the next status is written.
     */
    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return status.equals(PlaylistStatus.SAVING) || status.equals(PlaylistStatus.EXPANDING);
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return status.equals(PlaylistStatus.EXPANDING);
    }

    /**
     * Returns whatever a load, an expansion or setCurrentPlaylist last stored; null before any of
     * them.
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Lets other components install a playlist that a later EXPAND or SAVE will then use.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    public PlaylistManager() {
        // IntentService uses this name for its worker thread.
        super(PlaylistManager.class.getSimpleName());
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Created once per service instance, before any request reaches onStartCommand or
        // onHandleIntent.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Handled here on the main thread because a queued CANCEL would only reach onHandleIntent
        // after the current request finished. The Intent is still passed on and reaches the empty
        // branch there.
        if ((intent != null) && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if (playlistStore != null) {
                playlistStore.flag = Playlist.PlaylistStore.PlaylistStoreFlag.CANCELLED;
            }
            if (playlistExpander != null) {
                playlistExpander.cancel();
            }
            // stopSelf without a start id asks the system to stop the service regardless of queued
            // requests, which leads to onDestroy below.
            stopSelf();
        }
        // super queues the Intent as usual and returns START_NOT_STICKY, as setIntentRedelivery is
        // not called here.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        // A save in progress is left to run; only pending or running loads and expansions are
        // cancelled.
        if (status != PlaylistStatus.SAVING) {
            if ((playlistStore != null) && (playlistStore.flag == Playlist.PlaylistStore.PlaylistStoreFlag.PENDING
                    || playlistStore.flag == Playlist.PlaylistStore.PlaylistStoreFlag.RUNNING)) {
                playlistStore.flag = Playlist.PlaylistStore.PlaylistStoreFlag.CANCELLED;
            }
        }
        // The expander is cancelled whatever the status, so an EXPAND cut short reports
        // CANCELLED_EXPANDING if its worker is still running.
        if ((playlistExpander != null) && (playlistExpander.flag == Playlist.PlaylistExpander.PlaylistExpanderFlag.PENDING
                || playlistExpander.flag == Playlist.PlaylistExpander.PlaylistExpanderFlag.RUNNING)) {
            playlistExpander.cancel();
        }
        super.onDestroy();
    }

    /**
     * Runs on a single background thread. Processes each Intent in turn until the work queue is empty.
     * @param intent Intent
     * @note This method is executed asynchronously.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        // A null Intent, or an unknown action, changes no status and sends no broadcast.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // LOADING is stored first, so isLoadingOrExpanding is true for the whole load.
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // The one-day default applies only when the extra is absent.
                long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                        DateUtils.DAY_IN_MILLIS);
                // An empty or absent filename fails before any store is made; the error broadcast
                // carries an empty filename, but a null one is left out.
                if ((filename == null) || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    // When the load succeeds, AudioService has already received the playlist by
                    // the time this returns, even if the request is then reported as cancelled and
                    // currentPlaylist is left unchanged.
                    Playlist playlist = loadPlaylist(filename, maxAgeMillis);

                    // Checked after the load returns, so a cancelled request reports
                    // CANCELLED_LOADING even when loading succeeded.
                    if (cancelled || (playlistStore != null && playlistStore.isCancelled())
                            || (playlistExpander != null && playlistExpander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                        return;
                    }

                    // The status extra lets receivers tell STALE, NOT_FOUND, ERROR_LOADING, or
                    // LOADING after a failed store, apart.
                    if (playlist == null) {
                        Intent localIntent = new Intent();
                        localIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        localIntent.putExtra(EXTRA_STATUS, status.name());
                        localIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(localIntent);
                        return;
                    }
                    if (playlist != null) {
                        Intent localIntent = new Intent();
                        localIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Set before the broadcast so receivers calling getCurrentPlaylist see the
                        // new playlist.
                        currentPlaylist = playlist;
                        localIntent.putExtra(EXTRA_FILENAME, filename);
                        // The id lets a receiver confirm that getCurrentPlaylist returns the
                        // playlist this broadcast is about.
                        localIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcastManager.sendBroadcast(localIntent);
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                // EXPANDING is stored before the current playlist is checked, so even an immediate
                // failure passes through it.
                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlist = null;

                // Local copy so this expansion keeps working on the same playlist even if the
                // static field is replaced meanwhile.
                Playlist currentPlaylist = PlaylistManager.currentPlaylist;
                if (currentPlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    // No playlist has been loaded, expanded or set, so there is nothing to expand
                    // and no id to report.
                    broadcastError(null, null);
                } else {
                    // Kept for the error broadcasts below, which report the id of the playlist
                    // being replaced.
                    String currentPlaylistId = currentPlaylist.id;

                    // All four resource ids are required; an absent extra gives 0, and
                    // getStringArray throws for an id that does not exist.
                    int filesResourceId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResourceId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResourceId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResourceId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // Only an empty filename is excluded here; a null filename passes and
                    // savePlaylist then reports ERROR_SAVING.
                    boolean save = !"".equals(filename)
                            && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    // Only the cancelled flag is checked before starting; a cancel that arrives
                    // during the expansion is caught through the expander below.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, currentPlaylist.id);
                        return;
                    } else {
                        if (currentPlaylist != null) {
                            Resources res = getResources();
                            if (res != null) {
                                // Assigned to the field before expand runs, so a CANCEL on the
                                // main thread can reach this expander while it builds tracks.
                                playlistExpander = new Playlist.PlaylistExpander(currentPlaylist.id, currentPlaylist.name);
                                if (playlistExpander != null) {
                                    // All four arrays are read in full before any cancellation
                                    // check and are matched by index: files[i] goes with
                                    // titles[i], descriptions[i] and trackTypes[i].
                                    String[] files = res.getStringArray(filesResourceId);
                                    String[] titles = res.getStringArray(titlesResourceId);
                                    String[] descriptions = res.getStringArray(descriptionsResourceId);
                                    String[] trackTypes = res.getStringArray(trackTypesResourceId);
                                    // Copies the playback settings so the expanded playlist keeps
                                    // those of the one it replaces.
                                    playlistExpander.shuffle = currentPlaylist.shuffle;
                                    playlistExpander.repeatMode = currentPlaylist.repeatMode;
                                    playlistExpander.startIndex = currentPlaylist.startIndex;
                                    playlistExpander.autoPlay = currentPlaylist.autoPlay;
                                    // build returns null for mismatched or empty arrays as well as
                                    // for a cancel, so a null here does not by itself mean
                                    // cancelled.
                                    playlist = playlistExpander
                                            .expand(files, titles, descriptions, trackTypes).build();
                                }
                            }
                        }
                    }

                    // Checked before the null result, so a cancelled expansion is reported as
                    // CANCELLED_EXPANDING and not as ERROR_EXPANDING.
                    if (playlistExpander != null && playlistExpander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, currentPlaylistId);
                        return;
                    }

                    if (playlist != null) {
                        // EXPANDED is committed before AudioService is told and before the
                        // broadcast goes out.
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService receives the expanded playlist, before the static field is
                        // replaced below.
                        AudioService.onPlaylistExpanded(playlist);

                        Intent localIntent = new Intent();
                        localIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Replaced before the broadcast so receivers see the expanded
                        // playlist.
                        PlaylistManager.currentPlaylist = playlist;
                        // The expanded playlist keeps the id of the one it replaces, so receivers
                        // see the same id as before.
                        localIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcastManager.sendBroadcast(localIntent);

                        // Runs after the EXPANDED broadcast, so the status then moves on to SAVING
                        // and SAVED or ERROR_SAVING.
                        if (save) {
                            savePlaylist(playlist, filename);
                        }
                    } else {
                        // Reached for mismatched or empty arrays; the old playlist stays current.
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, currentPlaylistId);
                    }
                }
            } else if (ACTION_SAVE.equals(action)) {
                // SAVING is stored here and again inside savePlaylist, unless the playlist or
                // filename is missing.
                setStatus(PlaylistStatus.SAVING);
                // Saves whatever playlist is current; if none is, savePlaylist reports
                // ERROR_SAVING.
                Playlist playlist = PlaylistManager.currentPlaylist;
                String playlistFileName = intent.getStringExtra(EXTRA_FILENAME);
                // Neither the cancelled flag nor the store's CANCELLED flag is checked during a
                // save, so once started it runs to SAVED or ERROR_SAVING.
                savePlaylist(playlist, playlistFileName);
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand().
            }
        }
    }
}
