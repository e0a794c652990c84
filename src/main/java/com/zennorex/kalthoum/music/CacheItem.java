/*
 * A mutable record with public fields that AudioCacheMap changes in place under its lock. A new
 * item has no file, size 0 and READY status, and is unpinned.
 */
package com.zennorex.kalthoum.music;

/**
 * One entry of an AudioCacheMap: the cached file's name inside the cache folder (empty when
 * nothing is on disk), its size, its status and whether it is kept when the map is full.
 */
public class CacheItem {

    public enum CacheStatus {READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR}

    public String fileName = "";
    public int size;
    public CacheStatus status = CacheStatus.READY;
    public boolean pinned;

    /**
     * Returns a new instance on each call, so changing it affects no map.
     */
    public static CacheItem empty() {
        return new CacheItem();
    }
}
