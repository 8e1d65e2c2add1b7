/*
 * Marks one download finished in a cache file. It prefers the live map registered under that
 * filename, so the change also shows in that map, and otherwise works on a copy read from the
 * file. Either way the whole map is written back between startForeground and stopForeground on the
 * IntentService worker, and the broadcast echoes every request extra.
 */
package com.obsatix.roro;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Records a finished download in a cache file that is no longer current: marks KEY downloaded at
 * PATH in the map registered under AUDIO_CACHE_FILENAME, or else in that file read in, saves the
 * file and broadcasts SAVED, or ERROR, with the request's extras.
 */
public class AudioCacheUpdater extends IntentService {

    private static final int NOTIFICATION_ID = 3;

    public AudioCacheUpdater() {
        super(AudioCacheUpdater.class.getSimpleName());
    }

    @Override
    protected void onHandleIntent(Intent request) {
        startForeground(NOTIFICATION_ID, new NotificationCompat.Builder(this, "audio_cache")
                .setSmallIcon(android.R.drawable.stat_notify_sync).build());
        String filename = request.getStringExtra("com.obsatix.roro.extra.AUDIO_CACHE_FILENAME");
        String key = request.getStringExtra("com.obsatix.roro.extra.KEY");
        File file = getFileStreamPath(filename);
        String result = "SAVED";
        try {
            AudioCacheMap map = AudioCacheService.getCacheMap(filename);
            if (map == null) {
                // A map read here is never registered and has no delete callback; a missing file
                // throws FileNotFoundException and the result is ERROR.
                map = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
                map.read(file);
            }
            // setPath creates the item when KEY is absent, which can evict and delete the least
            // recently used download.
            map.setPath(key, request.getStringExtra("com.obsatix.roro.extra.PATH"));
            map.setFlag(key, true);
            map.setStatus(key, CacheItem.CacheItemStatus.DOWNLOADED);
            map.write(file);
        } catch (IOException e) {
            e.printStackTrace();
            result = "ERROR";
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(
                new Intent("com.obsatix.roro.AudioCacheUpdater.broadcast." + result)
                        .addCategory(Intent.CATEGORY_DEFAULT).putExtras(request));
        stopForeground(true);
    }
}
