/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread and
 * reports each outcome through local broadcasts. A load reads a playlist file, checks its age and
 * puts the result in a static field. An expand rebuilds that stored playlist from four
 * string-array resources and may then save it, and a save writes the stored playlist to a named
 * file. Every step records a PlaylistStatus in private preferences, so other components can poll
 * it with readStatus and its helpers. Cancel requests are caught in onStartCommand on the main
 * thread and reach the worker through volatile fields.
 */
package com.zennorex.kalthoum.music;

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
 * An {@link IntentService} subclass for handling asynchronous task
 * requests in a service on a separate handler thread.
 */
public class PlaylistManager extends IntentService {

    // IntentService can perform, e.g. ACTION_LOAD tasks with the given parameters
    static final String ACTION_LOAD = "com.zennorex.kalthoum.music.Audioplayer_1578650036_98c4ea0d1a.PlaylistManager.action.LOAD";
    /**
     * Every ACTION_ string is getActionPrefix() followed by "action." and a verb, so callers can
     * build or match them from the prefix.
     */
    static final String ACTION_EXPAND = "com.zennorex.kalthoum.music.Audioplayer_1578650036_98c4ea0d1a.PlaylistManager.action.EXPAND";
    static final String ACTION_SAVE = "com.zennorex.kalthoum.music.Audioplayer_1578650036_98c4ea0d1a.PlaylistManager.action.SAVE";
    static final String ACTION_CANCEL = "com.zennorex.kalthoum.music.Audioplayer_1578650036_98c4ea0d1a.PlaylistManager.action.CANCEL";

    /**
     * These are suffixes only; each broadcast action sent is getActionPrefix() plus one of them,
     * and receivers must register for that full string.
     */
    static final String BROADCAST_PLAYLIST_LOADED = "broadcast.PLAYLIST_LOADED";
    static final String BROADCAST_PLAYLIST_SAVED = "broadcast.PLAYLIST_SAVED";
    static final String BROADCAST_PLAYLIST_EXPANDED = "broadcast.PLAYLIST_EXPANDED";
    static final String BROADCAST_PLAYLIST_NOT_LOADED = "broadcast.PLAYLIST_NOT_LOADED";
    static final String BROADCAST_ERROR = "broadcast.ERROR";

    static final String EXTRA_FILENAME = "com.zennorex.kalthoum.music.PlaylistManager.extra.FILENAME";
    static final String EXTRA_FILES_RES_ID = "com.zennorex.kalthoum.music.PlaylistManager.extra.FILES_RES_ID";
    static final String EXTRA_TITLES_RES_ID = "com.zennorex.kalthoum.music.PlaylistManager.extra.TITLES_RES_ID";
    static final String EXTRA_DESCRIPTIONS_RES_ID = "com.zennorex.kalthoum.music.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    static final String EXTRA_TRACK_TYPES_RES_ID = "com.zennorex.kalthoum.music.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    static final String EXTRA_SAVE_AFTER_EXPANDING = "com.zennorex.kalthoum.music.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    static final String EXTRA_MAX_AGE_MILLISECS = "com.zennorex.kalthoum.music.PlaylistManager.extra.MAX_AGE_MILLISECS";

    /**
     * Broadcasts carry only this ID; a receiver gets the playlist itself from getLoadedPlaylist,
     * which is set before each broadcast goes out.
     */
    static final String EXTRA_PLAYLIST_ID = "com.zennorex.kalthoum.music.PlaylistManager.extra.PLAYLIST_ID";

    /**
     * Private, yet it is put on NOT_LOADED and ERROR broadcasts with a PlaylistStatus name as its
     * value, so receivers in other classes need the literal key.
     */
    private static final String EXTRA_STATUS = "com.zennorex.kalthoum.music.PlaylistManager.extra.STATUS";

    private final static String TAG = "PlaylistManager";

    /**
     * Replaced by each load or save and never reset to null, so it may point to a finished loader;
     * onDestroy checks its state before touching it.
     */
    private volatile Playlist.PlaylistFile fileLoader;
    /**
     * Set only by an expand request and never cleared, so later load requests on the same instance
     * still see it.
     */
    private volatile Playlist.PlaylistExpander expander;

    /**
     * Both fields are volatile because they are written on the main thread (onStartCommand,
     * onDestroy) and read on the worker thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile boolean cancelled;

    /**
     * Assigned in onCreate; every broadcast method depends on onCreate having run first.
     */
    private LocalBroadcastManager broadcastManager;

    /**
     * Preferences file and key under which updateStatus stores the status name and readStatus
     * reads it back.
     */
    private final static String PREFS_NAME = "com.zennorex.kalthoum.music.Audioplayer_1578650036_98c4ea0d1a.PlaylistManager";
    private final static String PROP_STATUS = "STATUS";

    /**
     * Static so the playlist outlives this service instance, which stops once its queue empties.
     * Broadcasts carry only its ID.
     */
    private static Playlist loadedPlaylist;

    public static String getActionPrefix() {
        return "com.zennorex.kalthoum.music.Audioplayer_1578650036_98c4ea0d1a.PlaylistManager.";
    }

    /**
     * Builds an explicit intent for startService; the filename is not checked here, and a null or
     * empty one ends as ERROR_LOADING in onHandleIntent.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent i = new Intent(ACTION_LOAD, null, context, PlaylistManager.class);

        i.putExtra(EXTRA_FILENAME, filename);
        i.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

        return i;
    }

    /**
     * IntentService uses this name for its worker thread.
     */
    public PlaylistManager() {
        super(TAG);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Get LocalBroadcastManager instance so we can use it to publish messages when appropriate
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * A loader is not marked cancelled while saving, so an in-progress save is left alone. Only
     * pending or running work is cancelled.
     */
    @Override
    public void onDestroy() {
        // Cancel file loading if necessary
        if (status != PlaylistStatus.SAVING && fileLoader != null &&
                (fileLoader.state == Playlist.PlaylistFile.PlaylistFileState.PENDING ||
                        fileLoader.state == Playlist.PlaylistFile.PlaylistFileState.RUNNING)) {
            fileLoader.state = Playlist.PlaylistFile.PlaylistFileState.CANCELLED;
        }

        // Cancel playlist expansion if necessary
        if (expander != null &&
                (expander.state == Playlist.PlaylistExpander.ExpanderState.PENDING ||
                        expander.state == Playlist.PlaylistExpander.ExpanderState.RUNNING)) {
            // The expander is stopped through cancel() rather than a direct state write, unlike
            // the file loader above.
            expander.cancel();
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A null intent is ignored and produces no status change or broadcast.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // LOADING is persisted before the filename is checked, so readStatus reports
                // LOADING for the whole request.
                updateStatus(PlaylistStatus.LOADING);

                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Used only when the extra is absent: one day.
                // createLoadIntent always passes 0, which turns the age check off.
                final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);

                // An empty filename is still put on the error broadcast, because broadcastError
                // omits only a null one.
                if (filename == null || "".equals(filename)) {
                    updateStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    // loadPlaylist replaces fileLoader, sets the status and may already notify
                    // AudioService before the cancel check below runs.
                    Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
                    // This runs before the null-playlist branch, so a cancel seen through any of
                    // these three sources gives CANCELLED_LOADING even when a playlist was built.
                    if (cancelled || (fileLoader != null && fileLoader.isCancelled()) || (expander != null && expander.isCancelled())) {
                        updateStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist != null) {
                        Intent i = new Intent();
                        i.setAction(getActionPrefix() + BROADCAST_PLAYLIST_LOADED);
                        i.addCategory(Intent.CATEGORY_DEFAULT);
                        // pass the playlist
                        setLoadedPlaylist(playlist);
                        // pass the filename, if we need it later
                        i.putExtra(EXTRA_FILENAME, filename);
                        // pass the playlist ID
                        i.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

                        broadcastManager.sendBroadcast(i);
                    } else {
                        Intent i = new Intent();
                        i.setAction(getActionPrefix() + BROADCAST_PLAYLIST_NOT_LOADED);
                        i.addCategory(Intent.CATEGORY_DEFAULT);
                        // The status here is whatever loadPlaylist left: STALE, NOT_FOUND,
                        // ERROR_LOADING, or still LOADING when the loader ended cancelled or
                        // failed.
                        i.putExtra(EXTRA_STATUS, status.name());
                        i.putExtra(EXTRA_FILENAME, filename);

                        broadcastManager.sendBroadcast(i);
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                updateStatus(PlaylistStatus.EXPANDING);

                // Expansion works on the playlist left by an earlier load or expand; with none,
                // the request ends with ERROR_EXPANDING and a broadcast with neither filename nor
                // ID.
                Playlist streamer = getLoadedPlaylist();
                if (streamer != null) {
                    final String streamerId = streamer.id;

                    // 0 is the default when an extra is missing. 0 is never a valid resource ID,
                    // so getStringArray below would throw Resources.NotFoundException. Callers
                    // must supply all four IDs.
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename passes this test. savePlaylist then rejects it with
                    // ERROR_SAVING.
                    final boolean saveAfterExpanding = !"".equals(filename) &&
                            intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    Playlist playlist = null;

                    // Checked before building, and again after build() at the expander check,
                    // because a cancel can arrive while the expansion runs.
                    if (cancelled) {
                        updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, streamer.id);
                    } else {
                        Resources resources = getResources();
                        if (resources != null) {
                            // Stored in the field before build() runs, so a cancel arriving on the
                            // main thread during the build reaches this expander.
                            expander = new Playlist.PlaylistExpander(streamer.id, streamer.name);
                            if (expander != null) {
                                String[] files = resources.getStringArray(filesResId);
                                String[] names = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] trackTypes = resources.getStringArray(trackTypesResId);

                                // The new expander gets the old playlist's ID and name through its
                                // constructor and these four fields here, so the expanded playlist
                                // keeps those values from the one it replaces.
                                expander.folder = streamer.folder;
                                expander.tag = streamer.tag;
                                expander.key = streamer.key;
                                expander.extra = streamer.extra;

                                playlist = expander.build(files, names, descriptions, trackTypes)
                                        .create();
                            }
                        }
                    }

                    if (expander != null && expander.isCancelled()) {
                        updateStatus(PlaylistStatus.CANCELLED_EXPANDING);

                        broadcastError(null, streamerId);
                    } else if (playlist != null) {
                        updateStatus(PlaylistStatus.EXPANDED);
                        // The service is told about the playlist that was expanded, before the
                        // static field is replaced by the expanded result.
                        AudioService.notifyPlaylistExpanded(streamer);

                        Intent i = new Intent();
                        i.setAction(getActionPrefix() + BROADCAST_PLAYLIST_EXPANDED);
                        i.addCategory(Intent.CATEGORY_DEFAULT);
                        // pass the playlist
                        setLoadedPlaylist(playlist);
                        // pass the playlist ID
                        i.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

                        broadcastManager.sendBroadcast(i);

                        // The save runs inside this same request after the EXPANDED broadcast, so
                        // the final persisted status becomes SAVED or ERROR_SAVING.
                        if (saveAfterExpanding) {
                            savePlaylist(playlist, filename);
                        }
                    } else {
                        updateStatus(PlaylistStatus.ERROR_EXPANDING);

                        broadcastError(null, streamerId);
                    }
                } else {
                    updateStatus(PlaylistStatus.ERROR_EXPANDING);

                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // With no loaded playlist or no filename, savePlaylist turns this SAVING into
                // ERROR_SAVING and broadcasts the error.
                updateStatus(PlaylistStatus.SAVING);

                savePlaylist(getLoadedPlaylist(), intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand
            }
        }
    }

    /**
     * CANCEL is handled here, on the main thread, because onHandleIntent runs queued intents one
     * at a time. A cancel queued behind a long load would only be seen after it. The volatile
     * flags set here are read by the worker thread.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            // Never reset, so every later request on this service instance sees itself as
            // cancelled.
            cancelled = true;

            if (fileLoader != null) {
                fileLoader.state = Playlist.PlaylistFile.PlaylistFileState.CANCELLED;
            }

            if (expander != null) {
                expander.cancel();
            }

            // This stops the service regardless of queued requests. The intent still goes to super
            // below and reaches onHandleIntent, which ignores it.
            stopSelf();
        }

        // The super call queues the intent for onHandleIntent and returns the IntentService
        // restart mode.
        return super.onStartCommand(intent, flags, startId);
    }

    private void savePlaylist(Playlist playlist, String filename) {
        // An empty filename still appears on the error broadcast; a null one is left out.
        if (playlist == null || filename == null || "".equals(filename)) {
            updateStatus(PlaylistStatus.ERROR_SAVING);

            broadcastError(filename, null);

            return;
        }

        updateStatus(PlaylistStatus.SAVING);

        // Stored in the field so onDestroy and onStartCommand act on the loader of the current
        // save.
        fileLoader = new Playlist.PlaylistFile(playlist);
        if (fileLoader == null) {
            return;
        }

        try {
            // Only IOException is caught; the status stays SAVING while this runs, which is why
            // onDestroy leaves the loader alone during a save.
            fileLoader.save(this, filename);

            updateStatus(PlaylistStatus.SAVED);

            broadcastPlaylistSaved(filename);
        } catch (IOException e) {
            e.printStackTrace();

            updateStatus(PlaylistStatus.ERROR_SAVING);

            broadcastError(filename, null);
        }
    }

    /**
     * ageLimitMillisecs is compared with a difference of currentTimeMillis values. A value of 0 or
     * less disables the check.
     */
    private Playlist loadPlaylist(String filename, long ageLimitMillisecs) {
        Playlist playlist = null;

        // A fresh loader replaces the field before load() starts, so a cancel from the main thread
        // targets this load and not an older one.
        fileLoader = new Playlist.PlaylistFile();

        if (fileLoader != null) {
            try {
                // The time is taken before loading, so time spent reading the file does not count
                // toward its age.
                long fileAge = System.currentTimeMillis();

                // FileNotFoundException is a subclass of IOException and is caught ahead of it; in
                // the other order a missing file would be reported as ERROR_LOADING.
                fileLoader.load(this, filename);

                // The status is not updated on this path and stays LOADING.
                if (fileLoader.isCancelled() || fileLoader.state == Playlist.PlaylistFile.PlaylistFileState.FAILED) {
                    // Loading was cancelled or failed --- no playlist
                } else {
                    fileAge -= fileLoader.timestamp;
                    // For example, now = 1,000,000 and timestamp = 400,000 give an age of 600,000
                    // ms. A negative age (timestamp in the future) also counts as stale.
                    if (ageLimitMillisecs > 0 && (fileAge < 0 || fileAge > ageLimitMillisecs)) {
                        // File is too old

                        updateStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = new Playlist(fileLoader, this);

                        updateStatus(PlaylistStatus.FRESH);

                        // AudioService hears of the playlist here, before onHandleIntent stores it
                        // in the static field.
                        AudioService.notifyPlaylistLoaded(playlist);
                    }
                }
            } catch (FileNotFoundException e) {
                // File doesn't exist

                updateStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();

                updateStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    /**
     * Every transition is written with commit(), which writes synchronously on the worker thread,
     * so readStatus callers in other components see it.
     */
    private void updateStatus(PlaylistStatus status) {
        // The field is set before persisting, so broadcastError, which reads this.status, sends
        // the new value.
        this.status = status;

        persistStatus(PROP_STATUS, status);
    }

    private void broadcastError(String filename, String playlistId) {
        Intent i = new Intent();
        i.setAction(getActionPrefix() + BROADCAST_ERROR);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        // Receivers tell the cause apart by EXTRA_STATUS, which was set just before each call. A
        // null filename or ID is left out of the intent.
        i.putExtra(EXTRA_STATUS, status.name());
        if (filename != null)
            i.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null)
            i.putExtra(EXTRA_PLAYLIST_ID, playlistId);

        broadcastManager.sendBroadcast(i);
    }

    /**
     * The saved broadcast carries the filename only, with no status or playlist ID.
     */
    private void broadcastPlaylistSaved(String filename) {
        Intent i = new Intent();
        i.setAction(getActionPrefix() + BROADCAST_PLAYLIST_SAVED);
        i.addCategory(Intent.CATEGORY_DEFAULT);

        // pass the filename, if we need it later
        i.putExtra(EXTRA_FILENAME, filename);

        broadcastManager.sendBroadcast(i);
    }

    /**
     * Works from any component's ContextWrapper because it reads the same private preferences.
     * Nothing resets the stored value when the service stops, so it returns the last status
     * written, which may be an in-progress one such as LOADING.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        SharedPreferences storage = contextWrapper.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (storage != null && storage.contains(PROP_STATUS)) {
            // UNKNOWN is returned when nothing was stored. valueOf throws IllegalArgumentException
            // if the stored name is not a PlaylistStatus constant.
            status = PlaylistStatus.valueOf(storage.getString(PROP_STATUS, PlaylistStatus.UNKNOWN.name()));
        }

        return status;
    }

    /**
     * Every call here passes PROP_STATUS as the property.
     */
    private void persistStatus(String property, PlaylistStatus status) {
        SharedPreferences storage = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (storage != null) {
            SharedPreferences.Editor editor = storage.edit();
            if (editor != null) {
                editor.putString(property, status.name());
                editor.commit();
            }
        }
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);

        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);

        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Package-visible, so other classes can replace the playlist that the next EXPAND or SAVE
     * request will use.
     */
    static void setLoadedPlaylist(Playlist playlist) {
        loadedPlaylist = playlist;
    }

    static Playlist getLoadedPlaylist() {
        return loadedPlaylist;
    }
}
