/*
 * Drives PlaylistManager through its intents with ServiceHost and checks the broadcasts and status
 * it records. Expand fills a header with tracks from the R.array resources and saves it; load
 * reads a saved file back or reports NOT_FOUND, STALE or ERROR_LOADING; save needs a loaded
 * playlist; cancel ends work queued in the same batch. The loaded playlist is static on
 * PlaylistManager, so each test sets or clears it itself. The recorder's lists keep arrival order,
 * so an index such as get(1) counts the earlier broadcasts of that action within the test.
 */
package com.zennorex.kalthoum.music;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * Written out in full, so the tests depend on the manager using exactly this extra key.
     */
    private static final String STATUS = "com.zennorex.kalthoum.music.PlaylistManager.extra.STATUS";

    private final Application app = RuntimeEnvironment.getApplication();
    @Rule
    public final ServiceHost host = new ServiceHost();
    private final Broadcasts broadcasts = new Broadcasts(broadcast("PLAYLIST_LOADED"), broadcast("PLAYLIST_SAVED"),
            broadcast("PLAYLIST_EXPANDED"), broadcast("PLAYLIST_NOT_LOADED"), broadcast("ERROR"));

    private static String broadcast(String name) {
        return PlaylistManager.getActionPrefix() + "broadcast." + name;
    }

    private List<Intent> received(String name) {
        return broadcasts.of(broadcast(name));
    }

    private Intent request(String action) {
        return new Intent(action, null, app, PlaylistManager.class);
    }

    private Intent expand(String filename) {
        Playlist.PlaylistExpander header = new Playlist.PlaylistExpander("list-id", "List");
        header.folder = "http://host/";
        PlaylistManager.setLoadedPlaylist(header.create());
        return request(PlaylistManager.ACTION_EXPAND)
                .putExtra(PlaylistManager.EXTRA_FILES_RES_ID, R.array.track_files)
                .putExtra(PlaylistManager.EXTRA_TITLES_RES_ID, R.array.track_titles)
                .putExtra(PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, R.array.track_descriptions)
                .putExtra(PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, R.array.track_types)
                .putExtra(PlaylistManager.EXTRA_FILENAME, filename)
                .putExtra(PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, true);
    }

    /**
     * The test expects STALE when the saved file is older than maxAgeMillisecs.
     */
    private Intent load(String filename, long maxAgeMillisecs) {
        return PlaylistManager.createLoadIntent(app, filename)
                .putExtra(PlaylistManager.EXTRA_MAX_AGE_MILLISECS, maxAgeMillisecs);
    }

    @Test
    public void expandGivesTheHeaderItsTracksAndSavesIt() {
        host.start(expand("expanded"));
        assertEquals("list-id", received("PLAYLIST_EXPANDED").get(0)
                .getStringExtra(PlaylistManager.EXTRA_PLAYLIST_ID));
        assertEquals(1, received("PLAYLIST_SAVED").size());
        Playlist playlist = PlaylistManager.getLoadedPlaylist();
        assertEquals(3, playlist.tracks.size());
        assertEquals("track2.wav", playlist.tracks.get(1).file);
        assertEquals("Track two", playlist.tracks.get(1).title);
        assertEquals("http://host/", playlist.folder);

        // With no loaded playlist and no resource extras, expand is expected to end in
        // ERROR_EXPANDING.
        PlaylistManager.setLoadedPlaylist(null);
        host.start(request(PlaylistManager.ACTION_EXPAND));
        assertEquals("ERROR_EXPANDING", received("ERROR").get(0).getStringExtra(STATUS));
    }

    @Test
    public void loadReadsTheSavedFileUnlessItIsMissingStaleOrUnnamed() throws InterruptedException {
        host.start(expand("saved"));
        // Cleared so the load below must rebuild the playlist from the file written just before.
        PlaylistManager.setLoadedPlaylist(null);

        host.start(PlaylistManager.createLoadIntent(app, "saved"));
        assertEquals("list-id", received("PLAYLIST_LOADED").get(0)
                .getStringExtra(PlaylistManager.EXTRA_PLAYLIST_ID));
        Playlist loaded = PlaylistManager.getLoadedPlaylist();
        assertEquals(3, loaded.tracks.size());
        assertEquals("Track three", loaded.tracks.get(2).title);
        assertEquals("http://host/", loaded.folder);

        host.start(PlaylistManager.createLoadIntent(app, "missing"));
        assertEquals("NOT_FOUND", received("PLAYLIST_NOT_LOADED").get(0).getStringExtra(STATUS));

        // After 20 ms the file is older than the 10 ms limit below, so the load reports STALE; it
        // is index 1 because NOT_FOUND was the first PLAYLIST_NOT_LOADED.
        Thread.sleep(20);
        host.start(load("saved", 10));
        assertEquals("STALE", received("PLAYLIST_NOT_LOADED").get(1).getStringExtra(STATUS));

        // An empty filename is expected to end in ERROR_LOADING, not NOT_FOUND.
        host.start(PlaylistManager.createLoadIntent(app, ""));
        assertEquals("ERROR_LOADING", received("ERROR").get(0).getStringExtra(STATUS));
    }

    @Test
    public void saveWritesTheLoadedPlaylistOnly() {
        host.start(expand("first"));
        host.start(request(PlaylistManager.ACTION_SAVE)
                .putExtra(PlaylistManager.EXTRA_FILENAME, "second"));
        // Index 1, because expand("first") already broadcast PLAYLIST_SAVED once.
        assertEquals("second", received("PLAYLIST_SAVED").get(1)
                .getStringExtra(PlaylistManager.EXTRA_FILENAME));
        assertTrue(app.getFileStreamPath("second").isFile());

        PlaylistManager.setLoadedPlaylist(null);
        host.start(request(PlaylistManager.ACTION_SAVE)
                .putExtra(PlaylistManager.EXTRA_FILENAME, "third"));
        assertEquals("ERROR_SAVING", received("ERROR").get(0).getStringExtra(STATUS));
        // A failed save writes no file.
        assertFalse(app.getFileStreamPath("third").exists());
    }

    @Test
    public void cancelEndsQueuedWork() {
        host.start(expand("cancel"));
        // Plain startService only queues the intent, so the next run hands load and cancel to
        // onStartCommand in one batch before the paused worker runs the load.
        app.startService(load("cancel", 0));
        app.startService(request(PlaylistManager.ACTION_CANCEL));
        host.run();
        assertEquals("CANCELLED_LOADING", received("ERROR").get(0).getStringExtra(STATUS));

        // expand sets the loaded playlist again as the intent is built, before the request is
        // queued.
        app.startService(expand("cancel"));
        app.startService(request(PlaylistManager.ACTION_CANCEL));
        host.run();
        assertEquals("CANCELLED_EXPANDING", received("ERROR").get(1).getStringExtra(STATUS));
        // Only the first expand("cancel") finished, and neither cancelled request broadcast
        // success, so the two counts add up to 1.
        assertEquals(1, received("PLAYLIST_LOADED").size() + received("PLAYLIST_EXPANDED").size());
    }

    @Test
    public void otherComponentsReadTheRecordedStatus() {
        // Reading through a different Context checks that the status is kept where any context of
        // the app can reach it.
        ContextWrapper other = new ContextWrapper(app);
        host.start(PlaylistManager.createLoadIntent(app, "absent"));
        assertEquals(PlaylistStatus.NOT_FOUND, PlaylistManager.readStatus(other));
        assertFalse(PlaylistManager.isLoadingOrExpanding(other));

        // As a run that is still expanding leaves it.
        app.getSharedPreferences("com.zennorex.kalthoum.music.Audioplayer_1578650036_98c4ea0d1a.PlaylistManager",
                Context.MODE_PRIVATE).edit().putString("STATUS", "EXPANDING").commit();
        // Only the EXPANDING value is written, so all three checks are expected to count
        // expanding.
        assertTrue(PlaylistManager.isExpanding(other));
        assertTrue(PlaylistManager.isLoadingOrExpanding(other));
        assertTrue(PlaylistManager.isSavingOrExpanding(other));
    }
}
