/*
 * Runs each save request on the IntentService worker thread between startForeground and
 * stopForeground. It looks up the registered map by the request's filename and writes it to the
 * private file of that same name; the broadcast echoes every request extra.
 */
package com.obsatix.roro;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the cache map registered under FILENAME to that file in the app's private files, in the
 * foreground, and broadcasts SAVED, or ERROR when no map is registered or writing fails.
 */
public class AudioCacheSaver extends IntentService {

    private static final int NOTIFICATION_ID = 2;

    public AudioCacheSaver() {
        super(AudioCacheSaver.class.getSimpleName());
    }

    @Override
    protected void onHandleIntent(Intent request) {
        startForeground(NOTIFICATION_ID, new NotificationCompat.Builder(this, "audio_cache")
                .setSmallIcon(android.R.drawable.stat_notify_sync).build());
        String filename = request.getStringExtra("com.obsatix.roro.extra.FILENAME");
        AudioCacheMap map = AudioCacheService.getCacheMap(filename);
        // Stays ERROR both when no map is registered and when write throws; only a completed write
        // sets SAVED.
        String result = "ERROR";
        if (map != null) {
            try {
                map.write(getFileStreamPath(filename));
                result = "SAVED";
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(
                new Intent("com.obsatix.roro.AudioCacheSaver.broadcast." + result)
                        .addCategory(Intent.CATEGORY_DEFAULT).putExtras(request));
        // Runs after the broadcast, and stopForeground(true) also removes the notification.
        stopForeground(true);
    }
}
