/*
 * Runs each load request on the IntentService worker thread. It opens the named private file,
 * parses it into a fresh map and hands the map to AudioCacheService. It then answers with a local
 * broadcast whose action suffix names the outcome, so receivers must listen for all three
 * suffixes.
 */
package com.zennorex.kalthoum.music;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads the app's private file FILENAME into a new AudioCacheMap, registers it with
 * AudioCacheService under that name and broadcasts AudioCacheLoader.broadcast.LOADED. A missing
 * file gives FILE_NOT_FOUND, an unreadable one ERROR. Replies carry FILENAME and the request's
 * MERGE_AND_DELETE.
 */
public class AudioCacheLoader extends IntentService {

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.zennorex.kalthoum.music.extra.FILENAME");
        String result;
        try (InputStream in = openFileInput(filename)) {
            // The map gets no delete listener, so entries it evicts while reading are not
            // reported.
            AudioCacheMap map = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
            map.read(in);
            AudioCacheService.registerCacheMap(filename, map);
            result = "LOADED";
        } catch (FileNotFoundException e) {
            result = "FILE_NOT_FOUND";
        } catch (IOException e) {
            e.printStackTrace();
            result = "ERROR";
        }
        Intent reply = new Intent("com.zennorex.kalthoum.music.AudioCacheLoader.broadcast." + result);
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        reply.putExtra("com.zennorex.kalthoum.music.extra.FILENAME", filename);
        // The flag is copied only when the request carried it, so a receiver can tell an absent
        // flag from false.
        if (intent.hasExtra("com.zennorex.kalthoum.music.extra.MERGE_AND_DELETE")) {
            reply.putExtra("com.zennorex.kalthoum.music.extra.MERGE_AND_DELETE",
                    intent.getBooleanExtra("com.zennorex.kalthoum.music.extra.MERGE_AND_DELETE", false));
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }
}
