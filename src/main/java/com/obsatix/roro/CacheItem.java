/*
 * Mutable record that AudioCacheMap reads and writes under its own lock; a new item starts READY,
 * not downloaded, with an empty path and size 0.
 */
package com.obsatix.roro;

/**
 * One entry of an AudioCacheMap: the local path of the file, its size, its status and whether it
 * has been downloaded.
 */
public class CacheItem {

    public enum CacheItemStatus { READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR }

    public String path = "";
    public int size;
    public CacheItemStatus status = CacheItemStatus.READY;
    public boolean downloaded;

    static CacheItem empty() {
        return new CacheItem();
    }
}
