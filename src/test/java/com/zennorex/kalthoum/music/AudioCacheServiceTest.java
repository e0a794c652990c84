/*
 * Robolectric tests that drive AudioCacheService both through intents and through a bound
 * instance, with a local MediaServer serving the audio files. The ServiceHost rule starts and
 * binds the service, and host.run() is called between queuing work and checking its results.
 * Broadcasts records the listed local broadcast actions for the assertions. Files the service
 * saves are read back through AudioCacheMap to confirm what was written to disk.
 */
package com.zennorex.kalthoum.music;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.support.v4.content.LocalBroadcastManager;

import com.zennorex.kalthoum.music.CacheItem.CacheStatus;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * Base for every action, broadcast and extra name the tests build, so a rename in the service
     * must be mirrored here.
     */
    private static final String PREFIX = "com.zennorex.kalthoum.music.";

    private final Application app = RuntimeEnvironment.getApplication();
    @Rule
    public final ServiceHost host = new ServiceHost();
    /**
     * Only actions listed here are recorded; received() reads the AudioCache ones, and the
     * AudioCacheLoader one is read through broadcasts.of directly.
     */
    private final Broadcasts broadcasts = new Broadcasts(PREFIX + "AudioCache.broadcast.DOWNLOADING",
            PREFIX + "AudioCache.broadcast.DOWNLOADED", PREFIX + "AudioCache.broadcast.ALREADY_IN_CACHE",
            PREFIX + "AudioCache.broadcast.ERROR", PREFIX + "AudioCache.broadcast.DELETED",
            PREFIX + "AudioCache.broadcast.SAVED", PREFIX + "AudioCache.broadcast.LOADED",
            PREFIX + "AudioCache.broadcast.STATUS_CHANGE", PREFIX + "AudioCacheLoader.broadcast.LOADED");
    private MediaServer server;
    private AudioCacheService service;

    @Before
    public void setUp() throws IOException {
        // server.url builds the URIs the tests download, and tearDown closes the server after each
        // test.
        server = new MediaServer(0);
        // The service is started with START before binding, and the cast to
        // ServiceBinder<AudioCacheService> is unchecked.
        host.start(action("START"));
        service = ((ServiceBinder<AudioCacheService>) host.bind(AudioCacheService.class)).getService();
    }

    @After
    public void tearDown() {
        server.close();
    }

    private Intent action(String name) {
        return new Intent(PREFIX + "AudioCache.action." + name, null, app, AudioCacheService.class);
    }

    private List<Intent> received(String name) {
        return broadcasts.of(PREFIX + "AudioCache.broadcast." + name);
    }

    /**
     * openFileInput reads from the app's private files directory, so the name must be the bare
     * file name that was passed as FILENAME.
     */
    private AudioCacheMap readCacheFile(String filename) throws IOException {
        AudioCacheMap map = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
        try (FileInputStream in = app.openFileInput(filename)) {
            map.read(in);
        }
        return map;
    }

    @Test
    public void startCreatesTheChannel() {
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertNotNull(manager.getNotificationChannel("audio_cache"));
    }

    @Test
    public void downloadsIntoTheCacheAndSavesTheSelectedFile() throws IOException {
        // host.run() lets the selection finish before any download is queued, so both downloads
        // land in "downloads".
        service.selectCache("downloads", false);
        host.run();
        // Registered after the service's receiver, so it sees the notification that PROGRESS updated.
        final List<Integer> progress = new ArrayList<>();
        IntentFilter progressFilter = new IntentFilter(PREFIX + "FileDownloader.broadcast.PROGRESS");
        progressFilter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
                progress.add(shadowOf(manager).getNotification(R.id.audio_download_notification).extras
                        .getInt(Notification.EXTRA_PROGRESS));
            }
        }, progressFilter);
        String first = server.url("track1.wav");
        // Only the download started by intent carries the autoplay PendingIntent, which is why
        // exactly one test.AUTOPLAY broadcast is expected below.
        PendingIntent autoplay = PendingIntent.getBroadcast(app, 0, new Intent("test.AUTOPLAY"), PendingIntent.FLAG_IMMUTABLE);
        Intent download = action("DOWNLOAD").putExtra(PREFIX + "extra.FROM_URI", first)
                .putExtra(PREFIX + "extra.AUTOPLAY", true).putExtra(PREFIX + "extra.AUTOPLAY_INTENT", autoplay);
        // One download arrives by startService and the other through the bound download() call;
        // both are queued and handled by the single host.run() that follows.
        app.startService(download);
        assertTrue(service.download(server.url("track2.wav")));
        host.run();

        for (String name : new String[]{"track1.wav", "track2.wav"}) {
            String uri = server.url(name);
            assertEquals(CacheStatus.DOWNLOADED, service.getCacheItem(uri).status);
            // Both downloads end up pinned, whichever way they were requested.
            assertTrue(service.getCacheItem(uri).pinned);
            assertTrue(service.getItemPath(uri).startsWith(service.getCacheDirectory()));
            assertTrue(service.getItemFileName(uri).endsWith(".wav"));
            assertArrayEquals(MediaServer.bytes(name), Files.readAllBytes(new File(service.getItemPath(uri)).toPath()));
        }
        // Passes only if some PROGRESS update left the notification at the full byte length of
        // track2, that is, at completion.
        assertTrue(progress.contains(MediaServer.bytes("track2.wav").length));
        assertEquals(2, received("DOWNLOADING").size());
        assertEquals(2, received("DOWNLOADED").size());
        assertEquals(1, shadowOf(app).getBroadcastIntents().stream().filter(i -> "test.AUTOPLAY".equals(i.getAction())).count());
        // The entry is found in the "downloads" file although no SAVE_CACHE was sent, so a
        // finished download writes the map itself.
        assertEquals(CacheStatus.DOWNLOADED, readCacheFile("downloads").getItem(first).status);

        // A second request for a cached URI gives ALREADY_IN_CACHE instead of DOWNLOADED and
        // leaves the item READY.
        assertTrue(service.download(first));
        host.run();
        assertEquals(1, received("ALREADY_IN_CACHE").size());
        assertEquals(CacheStatus.READY, service.getCacheItem(first).status);
    }

    @Test
    public void refusesEmptyHtmlAndOfflineDownloads() {
        String page = server.url("missing.wav");
        // An empty URI is refused at once, while a missing file is accepted and only fails during
        // host.run().
        assertFalse(service.download(""));
        assertTrue(service.download(page));
        host.run();
        assertEquals(CacheStatus.ERROR, service.getCacheItem(page).status);
        assertEquals(1, received("ERROR").size());
        assertFalse(new File(service.getItemPath(page)).exists());

        // With no active network, download returns false before anything is queued.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        assertFalse(service.download(server.url("track3.wav")));
    }

    @Test
    public void downloadTaggedWithAnotherCacheFileIsRecordedThere() throws IOException {
        String uri = server.url("track1.wav");
        service.selectCache("first", false);
        host.run();
        assertTrue(service.download(uri));
        // The download is queued while "first" is selected, and the cache is switched before it
        // runs; the result is still recorded in "first", not "second".
        service.selectCache("second", false);
        host.run();

        assertEquals(1, received("DOWNLOADED").size());
        AudioCacheMap first = readCacheFile("first");
        assertEquals(CacheStatus.DOWNLOADED, first.getItem(uri).status);
        assertTrue(first.getItem(uri).pinned);
        assertTrue(new File(first.getPath(uri)).isFile());
    }

    @Test
    public void deleteRemovesTheFileOrReportsWhyNot() throws IOException {
        String uri = server.url("track1.wav");
        // Deleting a URI that was never downloaded is refused with false.
        assertFalse(service.deleteFile(uri));
        service.download(uri);
        host.run();
        String path = service.getItemPath(uri);

        // The asserts follow host.start directly, with no host.run() call.
        host.start(action("DELETE").putExtra(PREFIX + "extra.FROM_URI", uri));
        assertFalse(new File(path).exists());
        assertEquals(CacheStatus.READY, service.getCacheItem(uri).status);
        assertFalse(service.getCacheItem(uri).pinned);
        assertEquals(uri, received("DELETED").get(0).getStringExtra(PREFIX + "extra.FROM_URI"));
        assertEquals(path, received("DELETED").get(0).getStringExtra(PREFIX + "extra.TO_PATH"));

        // A folder that holds a file cannot be deleted.
        assertTrue(new File(path, "inside").mkdirs());
        assertTrue(service.deleteFile(uri));
        host.run();
        assertTrue(new File(path).exists());
        assertEquals(app.getString(R.string.unable_to_delete_file, path),
                received("ERROR").get(0).getStringExtra(PREFIX + "extra.ERROR_MESSAGE"));
    }

    @Test
    public void savesTheMapOnRequestAndWhenDestroyed() throws IOException {
        // With ONLY_IF_CHANGED and no change since start, no "unchanged" file is written.
        host.start(action("SAVE_CACHE").putExtra(PREFIX + "extra.FILENAME", "unchanged")
                .putExtra(PREFIX + "extra.ONLY_IF_CHANGED", true));
        assertFalse(app.getFileStreamPath("unchanged").exists());

        service.setItemStatus("http://host/a.mp3", CacheStatus.QUEUED);
        host.start(action("SAVE_CACHE").putExtra(PREFIX + "extra.FILENAME", "saved"));
        assertEquals(CacheStatus.QUEUED, readCacheFile("saved").getItem("http://host/a.mp3").status);
        assertEquals("saved", received("SAVED").get(0).getStringExtra(PREFIX + "extra.FILENAME"));

        service.selectCache("on_destroy", false);
        host.run();
        service.setItemPinned("http://host/b.mp3", true);
        service.setItemStatus("http://host/b.mp3", CacheStatus.READY);
        // After host.after(), the pinned entry is found in "on_destroy" even though no SAVE_CACHE
        // named that file.
        host.after();
        assertTrue(readCacheFile("on_destroy").getItem("http://host/b.mp3").pinned);
    }

    @Test
    public void selectingASavedFileLoadsItAndKeepsNewerEntries() throws IOException {
        service.setItemPinned("http://host/saved.mp3", true);
        service.setItemSizeAndStatus("http://host/saved.mp3", 7, CacheStatus.DOWNLOADED);
        host.start(action("SAVE_CACHE").putExtra(PREFIX + "extra.FILENAME", "loaded"));
        AudioCacheService.registerCacheMap("loaded", null);

        service.selectCache("loaded", false);
        // This entry is added after selectCache but before the load runs, and it is still present
        // afterwards, so loading merges the saved entries into the map instead of replacing it.
        service.setItemStatus("http://host/new.mp3", CacheStatus.QUEUED);
        host.run();
        assertEquals(CacheStatus.DOWNLOADED, service.getCacheItem("http://host/saved.mp3").status);
        assertEquals(7, service.getCacheItem("http://host/saved.mp3").size);
        assertTrue(service.getCacheItem("http://host/saved.mp3").pinned);
        assertTrue(service.isItemPresent("http://host/new.mp3"));
        assertEquals("loaded", received("LOADED").get(0).getStringExtra(PREFIX + "extra.FILENAME"));

        // Loading a file that does not exist gives exactly one ERROR broadcast.
        host.start(action("LOAD_CACHE").putExtra(PREFIX + "extra.FILENAME", "absent"));
        assertEquals(1, received("ERROR").size());

        // A file that is not the current one is read each time it is asked for.
        host.start(action("SAVE_CACHE").putExtra(PREFIX + "extra.FILENAME", "other"));
        host.start(action("LOAD_CACHE").putExtra(PREFIX + "extra.FILENAME", "other"));
        host.start(action("LOAD_CACHE").putExtra(PREFIX + "extra.FILENAME", "other"));
        // Two LOAD_CACHE requests for "other" give two loader broadcasts, one per request.
        assertEquals(2, broadcasts.of(PREFIX + "AudioCacheLoader.broadcast.LOADED").stream()
                .filter(i -> "other".equals(i.getStringExtra(PREFIX + "extra.FILENAME"))).count());
    }

    @Test
    public void boundQueriesAnswerFromTheMapAndStatusChangesReachTheListener() {
        final List<String> heard = new ArrayList<>();
        service.setStatusListener((key, status) -> heard.add(key + " " + status));
        assertFalse(service.isItemPresent("http://host/c.mp3"));
        assertEquals("", service.getItemPath("http://host/c.mp3"));
        assertEquals(CacheStatus.READY, service.getCacheItem("http://host/c.mp3").status);

        service.setItemSize("http://host/c.mp3", 12);
        service.setItemStatus("http://host/c.mp3", CacheStatus.CANCELLED);
        host.run();
        assertTrue(service.isItemPresent("http://host/c.mp3"));
        // An entry with status CANCELLED is present in the map but not cached, and it has no file
        // name.
        assertFalse(service.isItemCached("http://host/c.mp3"));
        assertEquals("", service.getItemFileName("http://host/c.mp3"));
        assertEquals(12, service.getCacheItem("http://host/c.mp3").size);
        // The listener is called once, with the key and the status name.
        assertEquals(Arrays.asList("http://host/c.mp3 CANCELLED"), heard);
        Intent change = received("STATUS_CHANGE").get(0);
        assertEquals("CANCELLED", change.getStringExtra(PREFIX + "extra.STATUS"));
        assertEquals("http://host/c.mp3", change.getStringExtra(PREFIX + "extra.FILE"));
    }

    @Test
    public void pastItsCapacityTheLeastRecentlyUsedUnpinnedEntryGoes() {
        String uri = server.url("track1.wav");
        service.download(uri);
        host.run();
        String path = service.getItemPath(uri);
        service.setItemPinned(uri, false);
        service.setItemPinned("http://host/pinned.mp3", true);
        // With N the default size, i runs from 2 to N-1, giving N-2 entries; with track1 and
        // pinned.mp3 the map then holds exactly N, so no DELETED is sent yet.
        for (int i = 2; i < AudioCacheService.getDefaultCacheSize(); i++) {
            service.setItemSize("http://host/" + i + ".mp3", i);
        }
        host.run();
        assertTrue(received("DELETED").isEmpty());

        // This N+1th entry pushes the map past capacity, and track1, unpinned and older than the
        // sized entries, is evicted with its file deleted while pinned.mp3 stays.
        service.setItemSize("http://host/last.mp3", 1);
        host.run();
        assertFalse(service.isItemPresent(uri));
        assertFalse(new File(path).exists());
        assertTrue(service.isItemPresent("http://host/pinned.mp3"));
        assertEquals(uri, received("DELETED").get(0).getStringExtra(PREFIX + "extra.FROM_URI"));
        assertEquals(path, received("DELETED").get(0).getStringExtra(PREFIX + "extra.TO_PATH"));
    }
}
