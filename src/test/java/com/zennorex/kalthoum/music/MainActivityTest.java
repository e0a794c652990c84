/*
 * Runs MainActivity end to end against an in-JVM MediaServer. The first launch shows three READY
 * tracks and writes the playlist file. A relaunch with the loaded playlist cleared must get it
 * back from that file with one PLAYLIST_LOADED broadcast. Tapping the second row downloads its WAV
 * through AudioCacheService, and a second tap deletes it. The recorder is built with the test
 * instance, before any launch, so it sees every broadcast.
 */
package com.zennorex.kalthoum.music;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();
    @Rule
    public final ServiceHost host = new ServiceHost();
    private final Broadcasts broadcasts = new Broadcasts(
            PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_LOADED");

    @Test
    public void showsTheTracksAndATapDownloadsOrDeletesOne() throws Exception {
        // The server takes the port of the media_folder_url resource so the app's own track URLs
        // reach it; try-with-resources stops it even when an assertion fails.
        try (MediaServer server = new MediaServer(Uri.parse(app.getString(R.string.media_folder_url)).getPort())) {
            host.bind(AudioCacheService.class);
            ActivityController<MainActivity> first = host.launch(MainActivity.class);
            assertEquals(Arrays.asList("Track one: READY", "Track two: READY", "Track three: READY"),
                    MainActivityLauncher.rows(first.get()));
            assertTrue(app.getFileStreamPath(MainActivity.PLAYLIST_FILENAME).isFile());
            first.pause().stop().destroy();

            // Clearing the static playlist makes the second launch read the saved file, which is
            // why exactly one PLAYLIST_LOADED is expected across both launches.
            PlaylistManager.setLoadedPlaylist(null);
            MainActivity activity = host.launch(MainActivity.class).get();
            assertEquals(1, broadcasts.of(PlaylistManager.getActionPrefix()
                    + "broadcast.PLAYLIST_LOADED").size());
            assertEquals(3, MainActivityLauncher.rows(activity).size());

            RecyclerView tracks = activity.findViewById(R.id.tracks);
            tracks.getChildAt(1).performClick();
            host.run();
            assertEquals("Track two: DOWNLOADED", MainActivityLauncher.rows(activity).get(1));
            String uri = app.getString(R.string.media_folder_url) + "track2.wav";
            // Binding again gives the binder of the one live instance, since ServiceHost keeps one
            // service per class.
            AudioCacheService service = ((ServiceBinder<AudioCacheService>) host.bind(AudioCacheService.class)).getService();
            String path = service.getItemPath(uri);
            assertArrayEquals(MediaServer.bytes("track2.wav"), Files.readAllBytes(new File(path).toPath()));
            assertTrue(app.getFileStreamPath(MainActivity.CACHE_FILENAME).isFile());

            // A second tap on the same row is expected to delete the cached file and put the row
            // back to READY.
            tracks.getChildAt(1).performClick();
            host.run();
            assertEquals("Track two: READY", MainActivityLauncher.rows(activity).get(1));
            assertFalse(new File(path).exists());
        }
    }
}
