/*
 * Integration tests that drive AudioCacheService against a local HTTP server. Intents go through
 * onStartCommand, and TestSupport.runStartedServices then runs whatever services the cache starts
 * for the work, such as AudioCacheSaver and AudioCacheLoader. The broadcasts recorded under the
 * AudioCache prefix, reduced to their suffixes by actions, are compared in order. The saved files
 * are read back into separate AudioCacheMap instances to check what reached storage.
 */
package com.obsatix.roro;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.support.v4.content.LocalBroadcastManager;

import com.obsatix.roro.CacheItem.CacheItemStatus;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class CacheServicesTest {

    private static final String BROADCAST = "com.obsatix.roro.AudioCache.broadcast.";
    /**
     * The download size checks compare against this array's length, and the last test compares the
     * cached file with it byte for byte.
     */
    private static final byte[] AUDIO = new byte[20000];

    private HttpServer server;
    private String baseUri;
    private ServiceController<AudioCacheService> controller;
    private AudioCacheService service;
    private List<Intent> broadcasts;

    @Before
    public void setUp() throws Exception {
        // Binding to port 0 lets the system choose a free port, which is read back into baseUri
        // once the server is started.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        serve("/song.mp3", "audio/mpeg", AUDIO);
        // An HTML page served with a non-audio content type is what the download of rejected
        // content fetches.
        serve("/page", "text/html; charset=utf-8", "<html></html>".getBytes("UTF-8"));
        server.start();
        baseUri = "http://127.0.0.1:" + server.getAddress().getPort();
        controller = Robolectric.buildService(AudioCacheService.class).create();
        service = controller.get();
        broadcasts = TestSupport.record(BROADCAST + "DOWNLOADING", BROADCAST + "DOWNLOADED",
                BROADCAST + "ALREADY_IN_CACHE", BROADCAST + "ERROR", BROADCAST + "SAVED",
                BROADCAST + "LOADED");
    }

    private void serve(String path, final String contentType, final byte[] body) {
        server.createContext(path, exchange -> {
            exchange.getResponseHeaders().add("Content-Type", contentType);
            // The exact body length is sent as the content length, so the client sees a known size
            // before it reads the body; closing the stream ends the exchange.
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream output = exchange.getResponseBody()) {
                output.write(body);
            }
        });
    }

    @After
    public void tearDown() {
        controller.destroy();
        server.stop(0);
    }

    /**
     * Strips the shared prefix so that tests compare short names such as SAVED in the order they
     * were received.
     */
    private List<String> actions() {
        List<String> actions = new ArrayList<>();
        for (Intent intent : broadcasts) {
            actions.add(intent.getAction().substring(BROADCAST.length()));
        }
        return actions;
    }

    private void start(Intent intent) throws Exception {
        // Delivering the intent only queues work in other services; runStartedServices executes it
        // so its broadcasts exist before the asserts.
        controller.withIntent(intent).startCommand(0, 1);
        TestSupport.runStartedServices();
    }

    private static File cacheFile(String filename) {
        // Cache maps are written by filename into the app's files directory, so this gives the
        // file a map was saved to.
        return TestSupport.app().getFileStreamPath(filename);
    }

    @Test
    public void downloadActionCachesFileAutoplaysAndSaves() throws Exception {
        // Setting the current filename decides which file the save that follows a download writes.
        service.currentFilename = "downloads.cache";
        final List<Notification> progress = new ArrayList<>();
        final NotificationManager notifications = (NotificationManager)
                TestSupport.app().getSystemService(Context.NOTIFICATION_SERVICE);
        LocalBroadcastManager.getInstance(TestSupport.app()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Each progress broadcast captures the download notification as it stands, so the
                // last capture shows the final progress maximum.
                progress.add(shadowOf(notifications).getNotification(R.id.audio_download_notification));
            }
        }, TestSupport.filter("com.obsatix.roro.FileDownloader.broadcast.PROGRESS"));
        PendingIntent autoplay = PendingIntent.getBroadcast(TestSupport.app(), 0,
                new Intent("test.AUTOPLAY"), PendingIntent.FLAG_IMMUTABLE);
        String uri = baseUri + "/song.mp3";

        start(new Intent("com.obsatix.roro.AudioCache.action.DOWNLOAD")
                .putExtra("com.obsatix.roro.extra.FROM_URI", uri)
                .putExtra("com.obsatix.roro.extra.AUTOPLAY", true)
                .putExtra("com.obsatix.roro.extra.AUTOPLAY_INTENT", autoplay));

        // A finished download triggers a save of the map, hence SAVED right after DOWNLOADED.
        assertEquals(List.of("DOWNLOADING", "DOWNLOADED", "SAVED"), actions());
        File file = new File(service.getItemPath(uri));
        assertEquals(service.cacheMap.generatePath(uri), file.getPath());
        assertEquals(AUDIO.length, file.length());
        assertTrue(service.isCached(uri));
        assertEquals(CacheItemStatus.DOWNLOADED, service.getItem(uri).status);
        // The notification's progress maximum equals the served content length, 20000 bytes.
        assertEquals(AUDIO.length,
                progress.get(progress.size() - 1).extras.getInt(Notification.EXTRA_PROGRESS_MAX));
        // The autoplay PendingIntent is fired once the file is downloaded.
        assertEquals("test.AUTOPLAY", shadowOf(TestSupport.app()).getBroadcastIntents().get(0).getAction());
        AudioCacheMap saved = new AudioCacheMap(10, null);
        saved.read(cacheFile("downloads.cache"));
        assertTrue(saved.isCached(uri));
        assertEquals(file.getPath(), saved.getPath(uri));

        // Asked again, the cached file is not downloaded a second time.
        assertTrue(service.download(uri, false, false, null));
        TestSupport.runStartedServices();
        // The second request broadcasts ALREADY_IN_CACHE as the fourth action instead of fetching
        // again, and the service leaves the foreground.
        assertEquals("ALREADY_IN_CACHE", actions().get(3));
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void downloadFailsOfflineAndOnRejectedContent() throws Exception {
        String page = baseUri + "/page";
        // The request is accepted and only fails once the content is seen: the item ends in ERROR
        // and no file is left at its generated path.
        assertTrue(service.downloadItem(page));
        TestSupport.runStartedServices();
        assertEquals(List.of("DOWNLOADING", "ERROR"), actions());
        assertEquals(CacheItemStatus.ERROR, service.getItem(page).status);
        assertFalse(new File(service.cacheMap.generatePath(page)).exists());

        ConnectivityManager connectivity = (ConnectivityManager)
                TestSupport.app().getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(connectivity).setActiveNetworkInfo(null);
        // With no active network the download is refused up front, no service is started and the
        // foreground is dropped.
        assertFalse(service.downloadItem(baseUri + "/song.mp3"));
        assertNull(shadowOf(TestSupport.app()).getNextStartedService());
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void saveCacheWritesOnlyWhenChangedIfAsked() throws Exception {
        service.currentFilename = "save.cache";
        service.setItemStatus("http://host/a.mp3", CacheItemStatus.QUEUED);
        start(new Intent("com.obsatix.roro.AudioCache.action.SAVE_CACHE"));
        // A plain SAVE_CACHE always writes, here the QUEUED item to save.cache.
        assertEquals(List.of("SAVED"), actions());
        AudioCacheMap saved = new AudioCacheMap(10, null);
        saved.read(cacheFile("save.cache"));
        assertEquals(CacheItemStatus.QUEUED, saved.getItem("http://host/a.mp3").status);

        Intent onlyIfChanged = new Intent("com.obsatix.roro.AudioCache.action.SAVE_CACHE")
                .putExtra("com.obsatix.roro.extra.ONLY_IF_CHANGED", true);
        start(onlyIfChanged);
        // Nothing changed since the last save, so the change-only save broadcasts nothing and the
        // count stays at 1.
        assertEquals(1, actions().size());
        // The pause keeps the change from falling in the same clock millisecond as the last save.
        Thread.sleep(2);
        service.setItemStatus("http://host/a.mp3", CacheItemStatus.ERROR);
        start(onlyIfChanged);
        assertEquals(List.of("SAVED", "SAVED"), actions());

        // A change made after the saver has written the map is saved by the next change-only save.
        controller.withIntent(new Intent("com.obsatix.roro.AudioCache.action.SAVE_CACHE")).startCommand(0, 1);
        Intent request = shadowOf(TestSupport.app()).getNextStartedService();
        Robolectric.buildService(AudioCacheSaver.class, request).create().get().onHandleIntent(request);
        Thread.sleep(2);
        service.setItemStatus("http://host/a.mp3", CacheItemStatus.DOWNLOADING);
        TestSupport.idle();
        start(onlyIfChanged);
        // Counting: two earlier SAVEDs, one from the manual saver and one from this change-only
        // save make 4.
        assertEquals(4, actions().size());
    }

    @Test
    public void switchCacheLoadsFileAndMergesMemory() throws Exception {
        AudioCacheMap file = new AudioCacheMap(10, null);
        file.setFlag("http://host/a.mp3", true);
        file.setPath("http://host/a.mp3", "/cache/a");
        file.setStatus("http://host/b.mp3", CacheItemStatus.DOWNLOADED);
        file.write(cacheFile("load.cache"));

        // The memory change to b is made before the started loader runs, so the load must merge
        // it, not overwrite it.
        service.switchCache("load.cache", false);
        service.setItemStatus("http://host/b.mp3", CacheItemStatus.QUEUED);
        TestSupport.runStartedServices();
        assertEquals(List.of("LOADED"), actions());
        assertEquals("/cache/a", service.getItemPath("http://host/a.mp3"));
        assertTrue(service.isCached("http://host/a.mp3"));
        // On the same key the item in memory wins.
        assertEquals(CacheItemStatus.QUEUED, service.getItem("http://host/b.mp3").status);

        start(new Intent("com.obsatix.roro.AudioCache.action.LOAD_CACHE")
                .putExtra("com.obsatix.roro.extra.FILENAME", "missing.cache"));
        // Loading a file that does not exist broadcasts ERROR and changes nothing else.
        assertEquals(List.of("LOADED", "ERROR"), actions());

        // A file other than the current one is loaded and switched to, with memory merged in.
        file.write(cacheFile("other.cache"));
        start(new Intent("com.obsatix.roro.AudioCache.action.LOAD_CACHE")
                .putExtra("com.obsatix.roro.extra.FILENAME", "other.cache"));
        assertEquals(List.of("LOADED", "ERROR", "LOADED"), actions());
        // Loading a file other than the current one also makes it current while keeping b's QUEUED
        // status from memory.
        assertEquals("other.cache", service.currentFilename);
        assertEquals(CacheItemStatus.QUEUED, service.getItem("http://host/b.mp3").status);
    }

    @Test
    public void mergeAdoptsOtherCacheAndDeletesItsFile() throws Exception {
        service.currentFilename = "current.cache";
        service.setItemStatus("http://host/mine.mp3", CacheItemStatus.QUEUED);
        AudioCacheMap other = new AudioCacheMap(10, null);
        other.setStatus("http://host/other.mp3", CacheItemStatus.DOWNLOADED);
        other.write(cacheFile("other.cache"));

        // The loader is started directly with merge-and-delete, not through a cache action.
        Intent merge = new Intent(TestSupport.app(), AudioCacheLoader.class)
                .putExtra("com.obsatix.roro.extra.FILENAME", "other.cache")
                .putExtra("com.obsatix.roro.extra.MERGE_AND_DELETE", true);
        TestSupport.app().startService(merge);
        TestSupport.runStartedServices();
        assertEquals(List.of("LOADED"), actions());
        assertTrue(service.hasItem("http://host/other.mp3") && service.hasItem("http://host/mine.mp3"));
        // The other file's items are merged into the map registered under the current filename,
        // and the other filename's map is no longer registered.
        assertTrue(AudioCacheService.getCacheMap("current.cache").containsItem("http://host/other.mp3"));
        assertNull(AudioCacheService.getCacheMap("other.cache"));
        // The other file is deleted asynchronously, so the test polls for it to disappear.
        TestSupport.waitUntil(() -> !cacheFile("other.cache").exists());
    }

    @Test
    public void downloadForFormerCacheIsRecordedInItsFile() throws Exception {
        service.switchCache("former.cache", false);
        String uri = baseUri + "/song.mp3";
        // The download is only queued here; switching caches before running it checks that the
        // result goes to the cache that was current when it was requested.
        service.download(uri, false, false, null);
        service.switchCache("latest.cache", false);
        TestSupport.runStartedServices();

        assertEquals(uri, broadcasts.get(actions().indexOf("DOWNLOADED"))
                .getStringExtra("com.obsatix.roro.extra.FROM_URI"));
        // The latest cache never sees the item, while former.cache on disk records it with a path
        // to the full 20000 bytes.
        assertFalse(service.hasItem(uri));
        AudioCacheMap former = new AudioCacheMap(10, null);
        former.read(cacheFile("former.cache"));
        assertTrue(former.isCached(uri));
        assertArrayEquals(AUDIO, java.nio.file.Files.readAllBytes(new File(former.getPath(uri)).toPath()));
    }
}
