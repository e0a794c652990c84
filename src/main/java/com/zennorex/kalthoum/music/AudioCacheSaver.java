/*
 * Handles each save request on the worker thread. It looks the map up in AudioCacheService by file
 * name, writes the map in full over the private file and broadcasts the outcome with that file
 * name. The service enters the foreground once, when it is created, using a notification it shares
 * with AudioCacheUpdater.
 */
package com.zennorex.kalthoum.music;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes the AudioCacheMap registered under FILENAME to the app's private file of that name, then
 * broadcasts AudioCacheSaver.broadcast.SAVED, or ERROR when there is no such map or the write
 * fails. AudioCacheService starts it as a foreground service.
 */
public class AudioCacheSaver extends IntentService {
    /**
     * Differs from AudioCacheUpdater's ID of 3, so the two services post separate foreground
     * notifications.
     */
    private static final int NOTIFICATION_ID = 2;

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /**
     * The notification of the helpers that run in the foreground, on AudioCacheService's channel.
     */
    static Notification foregroundNotification(Context context) {
        return new NotificationCompat.Builder(context, "audio_cache")
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .setContentTitle(context.getString(R.string.audio_manager_notification_channel))
                .build();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Going foreground in onCreate covers every intent this instance handles, since onCreate
        // runs once per instance.
        startForeground(NOTIFICATION_ID, foregroundNotification(this));
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.zennorex.kalthoum.music.extra.FILENAME");
        AudioCacheMap map = AudioCacheService.getCacheMap(filename);
        // Starts as ERROR, so a missing map and a failed write both end in the same reply.
        String result = "ERROR";
        if (map != null) {
            // MODE_PRIVATE replaces the file's contents instead of appending to them.
            try (OutputStream out = openFileOutput(filename, MODE_PRIVATE)) {
                map.write(out);
                result = "SAVED";
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        Intent reply = new Intent("com.zennorex.kalthoum.music.AudioCacheSaver.broadcast." + result);
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        reply.putExtra("com.zennorex.kalthoum.music.extra.FILENAME", filename);
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }
}
