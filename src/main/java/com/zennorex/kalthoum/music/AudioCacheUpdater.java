/*
 * Handles only SET_DOWNLOADED requests, on the worker thread. It uses the map registered for the
 * named cache file or, when none is registered, a throwaway map read from the file itself. It
 * marks the key as a pinned DOWNLOADED entry that names the downloaded file and rewrites the whole
 * file. On success the autoplay extras are passed back unchanged.
 */
package com.zennorex.kalthoum.music;

import android.app.IntentService;
import android.content.Intent;
import android.os.Parcelable;
import android.support.v4.content.LocalBroadcastManager;

import com.zennorex.kalthoum.music.CacheItem.CacheStatus;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Records a finished download (KEY, downloaded to PATH) in the cache file AUDIO_CACHE_FILENAME
 * that was current when it was requested: in the map registered under that name, else in the
 * file's own entries, then writes the file. Broadcasts AudioCacheUpdater.broadcast.SAVED with
 * KEY, PATH, AUTOPLAY and AUTOPLAY_INTENT, or ERROR with KEY. Started as a foreground service.
 */
public class AudioCacheUpdater extends IntentService {
    private static final int NOTIFICATION_ID = 3;

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        startForeground(NOTIFICATION_ID, AudioCacheSaver.foregroundNotification(this));
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Any other action is dropped with no reply.
        if (!"com.zennorex.kalthoum.music.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction())) {
            return;
        }
        String filename = intent.getStringExtra("com.zennorex.kalthoum.music.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.zennorex.kalthoum.music.extra.KEY");
        String path = intent.getStringExtra("com.zennorex.kalthoum.music.extra.PATH");
        // The reply starts as ERROR carrying only KEY and becomes SAVED only after the write
        // succeeds, so any IOException leaves an error reply with just KEY.
        Intent reply = new Intent("com.zennorex.kalthoum.music.AudioCacheUpdater.broadcast.ERROR");
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        reply.putExtra("com.zennorex.kalthoum.music.extra.KEY", key);
        try {
            AudioCacheMap map = AudioCacheService.getCacheMap(filename);
            if (map == null) {
                // This map is never registered, so the change reaches only the file, and it has no
                // delete listener.
                map = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
                try (InputStream in = openFileInput(filename)) {
                    // Only a missing file is treated as empty; a malformed file throws IOException
                    // here and ends in ERROR.
                    map.read(in);
                } catch (FileNotFoundException e) {
                    // a new file
                }
            }
            // Only the name is stored, so any path the map reports later is its shared cache
            // folder joined with this name.
            map.setFileName(key, new File(path).getName());
            // trim never evicts a pinned entry.
            map.setPinned(key, true);
            // Status is set after the file name and the pin, so a status listener on a registered
            // map already sees the file.
            map.setStatus(key, CacheStatus.DOWNLOADED);
            try (OutputStream out = openFileOutput(filename, MODE_PRIVATE)) {
                map.write(out);
            }
            reply.setAction("com.zennorex.kalthoum.music.AudioCacheUpdater.broadcast.SAVED");
            reply.putExtra("com.zennorex.kalthoum.music.extra.PATH", path);
            reply.putExtra("com.zennorex.kalthoum.music.extra.AUTOPLAY",
                    intent.getBooleanExtra("com.zennorex.kalthoum.music.extra.AUTOPLAY", false));
            // The cast selects the Parcelable overload of putExtra; a missing extra is put as
            // null.
            reply.putExtra("com.zennorex.kalthoum.music.extra.AUTOPLAY_INTENT",
                    (Parcelable) intent.getParcelableExtra("com.zennorex.kalthoum.music.extra.AUTOPLAY_INTENT"));
        } catch (IOException e) {
            e.printStackTrace();
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }
}
