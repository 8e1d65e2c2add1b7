/*
 * Only holds the callback that AudioCacheMap calls after a status change.
 */
package com.obsatix.roro;

public interface CacheStatusListener {

    interface CacheStatusCallback {
        void onStatusChanged(String key, CacheItem.CacheItemStatus status);
    }
}
