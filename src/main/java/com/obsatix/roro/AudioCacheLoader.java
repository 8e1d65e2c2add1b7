/*
 * Rebuilds an AudioCacheMap from its file on an IntentService worker thread, one request at a
 * time, and registers it only after read completes without error. The result broadcast echoes
 * every extra of the request, so receivers can tell which file it concerns.
 */
package com.obsatix.roro;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the cache file FILENAME from the app's private files into a new map, registers it under
 * that name and broadcasts LOADED, FILE_NOT_FOUND or ERROR with the request's FILENAME and
 * MERGE_AND_DELETE.
 */
public class AudioCacheLoader extends IntentService {

    public AudioCacheLoader() {
        super(AudioCacheLoader.class.getSimpleName());
    }

    @Override
    protected void onHandleIntent(Intent request) {
        String filename = request.getStringExtra("com.obsatix.roro.extra.FILENAME");
        // Built with no delete callback, so if the file lists more items than the default size,
        // the eldest are evicted during read and their downloaded files are deleted without any
        // report.
        AudioCacheMap map = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
        String result;
        try {
            map.read(getFileStreamPath(filename));
            AudioCacheService.registerCacheMap(filename, map);
            result = "LOADED";
        } catch (FileNotFoundException e) {
            result = "FILE_NOT_FOUND";
        } catch (IOException e) {
            e.printStackTrace();
            result = "ERROR";
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(
                new Intent("com.obsatix.roro.AudioCacheLoader.broadcast." + result)
                        .addCategory(Intent.CATEGORY_DEFAULT).putExtras(request));
    }
}
