/*
 * Lets a bound client ask, by source URI, whether an item is known or has a file, read its entry,
 * path and file name, and delete its file.
 */
package com.zennorex.kalthoum.music;

/**
 * What a bound client may ask of the audio cache.
 */
public interface AudioCacheControl {

    interface CacheStatusListener {
        void onStatusChanged(String key, CacheItem.CacheStatus status);
    }

    boolean isItemPresent(String fromUri);

    boolean isItemCached(String fromUri);

    CacheItem getCacheItem(String fromUri);

    String getItemPath(String fromUri);

    String getItemFileName(String fromUri);

    boolean deleteFile(String fromUri);
}
