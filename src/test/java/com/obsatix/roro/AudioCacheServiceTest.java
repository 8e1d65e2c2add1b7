/*
 * Robolectric tests for AudioCacheService used in-process through its binder. They record local
 * broadcasts through TestSupport. They then check the status and deletion broadcasts that follow
 * changes to items, DELETE actions and least-recently-used eviction. Each test creates a fresh
 * service in setUp and destroys it in tearDown, so items never leak between tests.
 */
package com.obsatix.roro;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

import com.obsatix.roro.CacheItem.CacheItemStatus;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {

    private ServiceController<AudioCacheService> controller;
    private AudioCacheService service;
    private List<Intent> statusChanges;
    private List<Intent> deletions;

    @Before
    public void setUp() {
        // Only create runs here, so onStartCommand is reached only when a test starts the
        // controller with an intent.
        controller = Robolectric.buildService(AudioCacheService.class).create();
        @SuppressWarnings("unchecked")
        ServiceBinder<AudioCacheService> binder =
                (ServiceBinder<AudioCacheService>) controller.get().onBind(new Intent());
        service = binder.getService();
        // Both recorders are registered before any item changes, so every broadcast from the test
        // body is captured.
        statusChanges = TestSupport.record("com.obsatix.roro.AudioCache.broadcast.STATUS_CHANGE");
        deletions = TestSupport.record("com.obsatix.roro.AudioCache.broadcast.DELETED");
    }

    @After
    public void tearDown() {
        controller.destroy();
    }

    /**
     * Makes a downloaded item whose file exists in the cache directory.
     */
    private File cachedItem(String key) throws Exception {
        // The file is placed at the path the map would generate for the key, and that path is
        // stored on the item, so the service's own delete and eviction code finds a real file to
        // remove.
        File file = new File(service.cacheMap.generatePath(key));
        file.getParentFile().mkdirs();
        assertTrue(file.createNewFile());
        service.cacheMap.setPath(key, file.getPath());
        // Both the flag and the DOWNLOADED status are set, the combination under which isCached
        // reports true in these tests.
        service.setItemFlag(key, true);
        service.setItemStatus(key, CacheItemStatus.DOWNLOADED);
        return file;
    }

    @Test
    public void boundClientSetsAndQueriesItems() {
        assertSame(controller.get(), service);
        service.setItemSizeAndStatus("http://host/a.mp3", 100, CacheItemStatus.QUEUED);
        service.setItemSize("http://host/a.mp3", 200);
        service.setItemFlag("http://host/a.mp3", true);
        service.setItemStatus("http://host/a.mp3", CacheItemStatus.DOWNLOADED);
        CacheItem item = service.getItem("http://host/a.mp3");
        assertEquals(200, item.size);
        assertEquals(CacheItemStatus.DOWNLOADED, item.status);
        assertTrue(service.hasItem("http://host/a.mp3") && service.isCached("http://host/a.mp3"));
        assertFalse(service.hasItem("http://host/b.mp3") || service.isCached("http://host/b.mp3"));
        assertTrue(service.getCacheDirectory().startsWith(TestSupport.app().getCacheDir().getPath()));
        String path = service.cacheMap.generatePath("http://host/a.mp3");
        assertTrue(path.startsWith(service.getCacheDirectory()));
        service.cacheMap.setPath("http://host/a.mp3", path);
        assertEquals(path, service.getItemPath("http://host/a.mp3"));
        assertEquals("http://host/a.mp3", service.getItemKey(path));
        // A path that no item holds maps to an empty key rather than to null.
        assertEquals("", service.getItemKey("/nowhere"));

        // Broadcasts are counted only after TestSupport.idle, so they are expected to arrive
        // asynchronously and not during the setter calls.
        TestSupport.idle();
        // Only the two status-setting calls broadcast: setItemSize and setItemFlag change the item
        // silently, giving QUEUED followed by DOWNLOADED.
        assertEquals(2, statusChanges.size());
        assertEquals("QUEUED", statusChanges.get(0).getStringExtra("com.obsatix.roro.extra.STATUS"));
        assertEquals("DOWNLOADED", statusChanges.get(1).getStringExtra("com.obsatix.roro.extra.STATUS"));
        assertEquals("http://host/a.mp3", statusChanges.get(1).getStringExtra("com.obsatix.roro.extra.FILE"));
    }

    @Test
    public void deleteActionRemovesTheFile() throws Exception {
        File file = cachedItem("http://host/a.mp3");
        // The DELETE action carries the item's URI, not its path, and is handed to onStartCommand
        // directly.
        controller.withIntent(new Intent("com.obsatix.roro.AudioCache.action.DELETE")
                .putExtra("com.obsatix.roro.extra.FROM_URI", "http://host/a.mp3")).startCommand(0, 1);
        // Deletion finishes off the calling thread, so the test polls until the item stops
        // counting as cached.
        TestSupport.waitUntil(() -> !service.isCached("http://host/a.mp3"));
        assertFalse(file.exists());
        // A deleted item stays in the map and returns to READY, and the DELETED broadcast names
        // the removed file's path.
        assertEquals(CacheItemStatus.READY, service.getItem("http://host/a.mp3").status);
        assertEquals(1, deletions.size());
        assertEquals(file.getPath(), deletions.get(0).getStringExtra("com.obsatix.roro.extra.TO_PATH"));
    }

    @Test
    public void nothingIsDeletedOfflineOrWhenNotCached() throws Exception {
        File file = cachedItem("http://host/a.mp3");
        // An unknown key is refused before any connectivity check.
        assertFalse(service.deleteItem("http://host/unknown.mp3"));
        ConnectivityManager connectivity = (ConnectivityManager)
                TestSupport.app().getSystemService(Context.CONNECTIVITY_SERVICE);
        // Clearing the active network makes the device look offline, and deleteItem then refuses
        // even a cached item and leaves its file alone.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        assertFalse(service.deleteItem("http://host/a.mp3"));
        assertTrue(file.exists() && service.isCached("http://host/a.mp3"));
    }

    @Test
    public void oneItemPastCacheSizeDropsTheLeastRecentlyUsed() throws Exception {
        File older = cachedItem("http://host/older.mp3");
        File unused = cachedItem("http://host/unused.mp3");
        // Reading the older item makes it the more recent of the two files, so unused becomes the
        // least recently used entry.
        service.getItem("http://host/older.mp3");
        // Together with the two cached items this fills the map exactly: with a default size of
        // 10, i runs from 2 to 9, adding 8 keys for 10 in all.
        for (int i = 2; i < AudioCacheService.defaultCacheSize(); i++) {
            service.setItemStatus("http://host/" + i + ".mp3", CacheItemStatus.QUEUED);
        }
        assertTrue(service.hasItem("http://host/unused.mp3"));
        // The eleventh key overflows the map, which evicts unused synchronously, deletes its file
        // and keeps older.
        service.setItemStatus("http://host/one-more.mp3", CacheItemStatus.QUEUED);
        assertFalse(service.hasItem("http://host/unused.mp3"));
        assertFalse(unused.exists());
        assertTrue(service.hasItem("http://host/older.mp3") && older.exists());
        TestSupport.idle();
        // Eviction announces the dropped item with one DELETED broadcast carrying its URI.
        assertEquals(1, deletions.size());
        assertEquals("http://host/unused.mp3", deletions.get(0).getStringExtra("com.obsatix.roro.extra.FROM_URI"));
    }
}
