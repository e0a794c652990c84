/*
 * Keeps per-URI cache entries in a LinkedHashMap ordered by access, so trim always walks from the
 * least recently used key. Lookups count as use too, because LinkedHashMap.get moves the key to
 * the newest end, and that includes isPresent, isCached and the getters. Mutators create missing
 * entries and may evict. A status change is reported to statusListener after the lock is released,
 * while an eviction is reported to deleteListener with the lock held. write and read share one
 * line format and one order, so a written map reads back with the same recency.
 */
package com.zennorex.kalthoum.music;

import android.content.Context;
import android.net.Uri;

import com.zennorex.kalthoum.music.CacheItem.CacheStatus;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

/**
 * URI to cached file, in least recently used order. Past its capacity the least recently used
 * unpinned entry is dropped and its file deleted. Every cached file lives in one folder of the
 * app's own files, handed in once by AudioCacheService. The saver, loader and updater write it
 * and read it back as lines of key, file name, size, status and pinned, separated by tabs.
 * Its methods are synchronized because those services use it from their worker threads.
 */
public class AudioCacheMap {

    public interface CacheDeleteListener {
        void onDelete(String key, String path, boolean success);
    }

    /**
     * Built when the class loads, with AudioCacheService's default size and no delete listener.
     */
    public static final AudioCacheMap defaultMap = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);

    /**
     * Shared by every map, so a single setDirectory call changes where all maps resolve their file
     * names, including names already stored.
     */
    private static String directory = "";

    public AudioCacheControl.CacheStatusListener statusListener;
    public CacheDeleteListener deleteListener;

    private final int capacity;
    /**
     * The true argument selects access order: get and put move a key to the end, so iteration runs
     * least recently used first, which trim and write rely on.
     */
    private final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<>(16, 0.75f, true);

    public AudioCacheMap(int capacity, CacheDeleteListener deleteListener) {
        this.capacity = capacity;
        this.deleteListener = deleteListener;
    }

    static void setDirectory(Context context) {
        directory = new File(context.getFilesDir(), "audio_cache").getAbsolutePath();
    }

    public String getDirectory() {
        return directory;
    }

    /**
     * Creates a missing entry as READY, with no file, size 0 and unpinned. It then trims with the
     * new entry spared, so the key being set is never the one evicted.
     */
    private CacheItem obtain(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem();
            items.put(key, item);
            trim(item);
        }
        return item;
    }

    /**
     * Drops least recently used unpinned entries, other than keep, until the map fits its capacity.
     */
    private void trim(CacheItem keep) {
        Iterator<Map.Entry<String, CacheItem>> it = items.entrySet().iterator();
        // Stops when the map fits or the iterator runs out, so if everything older is pinned the
        // map stays over capacity. Example: capacity 2 holds A (pinned) and B, then C is added. A
        // is skipped, B is removed and its file deleted, and A and C remain.
        while (items.size() > capacity && it.hasNext()) {
            Map.Entry<String, CacheItem> entry = it.next();
            if (!entry.getValue().pinned && entry.getValue() != keep) {
                String path = pathOf(entry.getValue());
                // Removing through the iterator keeps the walk valid, whereas items.remove here
                // would throw ConcurrentModificationException.
                it.remove();
                File file = new File(path);
                // An entry with no file, or whose file is already gone, counts as a successful
                // delete.
                boolean success = path.length() == 0 || file.delete() || !file.exists();
                if (deleteListener != null) {
                    deleteListener.onDelete(entry.getKey(), path, success);
                }
            }
        }
    }

    /**
     * Callers invoke this after leaving their synchronized block, so the listener never runs while
     * this map's lock is held.
     */
    private void changed(String key, CacheStatus status) {
        if (statusListener != null) {
            statusListener.onStatusChanged(key, status);
        }
    }

    public void setStatus(String key, CacheStatus status) {
        synchronized (this) {
            obtain(key).status = status;
        }
        changed(key, status);
    }

    public synchronized void setSize(String key, int size) {
        obtain(key).size = size;
    }

    public void setSizeAndStatus(String key, int size, CacheStatus status) {
        synchronized (this) {
            CacheItem item = obtain(key);
            item.size = size;
            item.status = status;
        }
        changed(key, status);
    }

    public synchronized void setPinned(String key, boolean pinned) {
        obtain(key).pinned = pinned;
    }

    public synchronized void setFileName(String key, String fileName) {
        obtain(key).fileName = fileName;
    }

    /**
     * The other map's entries are copied in and win over entries of the same key.
     */
    public void mergeFrom(AudioCacheMap other) {
        // The other map is snapshotted under its own lock, and that lock is released before this
        // map's lock is taken, so the two locks are never held together.
        LinkedHashMap<String, CacheItem> copy;
        synchronized (other) {
            copy = new LinkedHashMap<>(other.items);
        }
        synchronized (this) {
            for (Map.Entry<String, CacheItem> entry : copy.entrySet()) {
                CacheItem from = entry.getValue();
                // Fresh CacheItem objects keep the two maps from sharing mutable entries. A put on
                // an existing key replaces that entry and moves it to the newest end.
                CacheItem item = new CacheItem();
                item.fileName = from.fileName;
                item.size = from.size;
                item.status = from.status;
                item.pinned = from.pinned;
                items.put(entry.getKey(), item);
            }
            // Trimming runs once after all entries are in, with none spared, so merged entries can
            // themselves be evicted. No status change is reported for merged entries.
            trim(null);
        }
    }

    public synchronized boolean isPresent(String key) {
        return items.get(key) != null;
    }

    /**
     * True when the entry names a file.
     */
    public synchronized boolean isCached(String key) {
        CacheItem item = items.get(key);
        return item != null && item.fileName.length() > 0;
    }

    public synchronized CacheItem getItem(String key) {
        CacheItem item = items.get(key);
        // A missing key gives a fresh default item that is not added to the map. A present key
        // gives the live entry, which later updates change.
        return (item != null) ? item : CacheItem.empty();
    }

    public synchronized String getFileName(String key) {
        CacheItem item = items.get(key);
        return (item != null) ? item.fileName : "";
    }

    /**
     * "" when the entry names no file.
     */
    public synchronized String getPath(String key) {
        CacheItem item = items.get(key);
        return (item != null) ? pathOf(item) : "";
    }

    private String pathOf(CacheItem item) {
        // Resolved against the current shared directory, so the same entry gives a different path
        // after setDirectory.
        return (item.fileName.length() > 0) ? new File(directory, item.fileName).getAbsolutePath() : "";
    }

    /**
     * A name that no file in the cache folder and no entry has, with the extension of the URI's
     * last path segment.
     */
    public synchronized String generateFilename(String key) {
        // Example: a last segment of "track.01.mp3" gives ".mp3". A segment with no dot, or a URI
        // with no path, gives no extension.
        String segment = Uri.parse(key).getLastPathSegment();
        int dot = (segment != null) ? segment.lastIndexOf('.') : -1;
        String extension = (dot >= 0) ? segment.substring(dot) : "";
        // Random names are retried until one clashes with neither a file on disk nor any entry's
        // file name.
        while (true) {
            String name = UUID.randomUUID().toString() + extension;
            if (!new File(directory, name).exists() && !hasFileName(name)) {
                return name;
            }
        }
    }

    private boolean hasFileName(String name) {
        for (CacheItem item : items.values()) {
            if (name.equals(item.fileName)) {
                return true;
            }
        }
        return false;
    }

    public synchronized void write(OutputStream out) throws IOException {
        // The writer is flushed but never closed, so the caller's stream stays open and the caller
        // must close it.
        Writer writer = new OutputStreamWriter(out, "UTF-8");
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            CacheItem item = entry.getValue();
            writer.write(entry.getKey() + "\t" + item.fileName + "\t" + item.size + "\t" + item.status.name()
                    + "\t" + item.pinned + "\n");
        }
        writer.flush();
    }

    /**
     * Adds the entries written by write, oldest first. A malformed line throws IOException.
     */
    public synchronized void read(InputStream in) throws IOException {
        BufferedReader reader = new BufferedReader(new InputStreamReader(in, "UTF-8"));
        String line;
        while ((line = reader.readLine()) != null) {
            // A limit of -1 keeps trailing empty fields instead of dropping them. A line with
            // fewer than five fields throws ArrayIndexOutOfBoundsException, which the catch turns
            // into IOException.
            String[] fields = line.split("\t", -1);
            try {
                // Entries go through obtain in file order, so the first line ends up least
                // recently used again. Reading more lines than capacity evicts earlier ones and
                // deletes their files. Lines read before a malformed one stay in the map.
                CacheItem item = obtain(fields[0]);
                item.fileName = fields[1];
                item.size = Integer.parseInt(fields[2]);
                item.status = CacheStatus.valueOf(fields[3]);
                item.pinned = Boolean.parseBoolean(fields[4]);
            } catch (RuntimeException e) {
                throw new IOException("Bad cache line: " + line, e);
            }
        }
    }
}
