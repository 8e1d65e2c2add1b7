/*
 * Tracks per-URI download state in an access-ordered LinkedHashMap bounded by cacheSize. A setter
 * on an unknown key creates the item through item(), and every insertion, like merge, ends in
 * trim, which evicts from the least recently used end and deletes those items' downloaded files.
 * write and read persist the whole map as a JSON array in eviction order, and statusCallback hears
 * each real status change made through setStatus.
 */
package com.obsatix.roro;

import com.obsatix.roro.CacheItem.CacheItemStatus;
import com.obsatix.roro.CacheStatusListener.CacheStatusCallback;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.Charset;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

/**
 * Cache items keyed by the URI they come from. It holds at most cacheSize items: one more drops
 * the least recently used item and deletes its downloaded file. Synchronized, as the service's
 * main thread and a saver's worker thread use one map at once.
 */
public class AudioCacheMap {

    public interface CacheDeleteCallback {
        void onDelete(String key, String filename, boolean result);
    }

    /**
     * With a cacheSize of zero, every item it creates is evicted again at once, so this map stays
     * empty while setters on it act on detached items.
     */
    static final AudioCacheMap emptyCacheMap = new AudioCacheMap(0, null);

    /**
     * Shared by every map; AudioCacheService sets it to a folder in the app's cache directory.
     */
    private static String directory = "";

    /**
     * Both callbacks are volatile, so one set from another thread is seen by the thread that next
     * changes the map.
     */
    volatile CacheDeleteCallback deleteCallback;
    volatile CacheStatusCallback statusCallback;
    private final int cacheSize;
    /**
     * In access order, so the first entry is the least recently used one.
     */
    private final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<>(16, 0.75f, true);

    public AudioCacheMap(int cacheSize, CacheDeleteCallback deleteCallback) {
        this.cacheSize = cacheSize;
        this.deleteCallback = deleteCallback;
    }

    static void setDirectory(String cacheDirectory) {
        directory = cacheDirectory;
    }

    String getDirectory() {
        return directory;
    }

    /**
     * A path in getDirectory() whose name is derived from the URI alone.
     */
    String generatePath(String uri) {
        return new File(directory, UUID.nameUUIDFromBytes(uri.getBytes(Charset.forName("UTF-8"))).toString()).getPath();
    }

    /**
     * Returns an empty item, which the map does not hold, for an unknown key.
     */
    synchronized CacheItem getItem(String key) {
        // get on an access-ordered map moves the key to the most recently used end, so reading an
        // item through getItem, isCached or getPath also protects it from eviction; containsItem
        // does not.
        CacheItem item = items.get(key);
        // The fallback is a new object on each call, so writing to it changes nothing in the map.
        return item != null ? item : CacheItem.empty();
    }

    synchronized boolean containsItem(String key) {
        return items.containsKey(key);
    }

    synchronized boolean isCached(String key) {
        return getItem(key).downloaded;
    }

    synchronized String getPath(String key) {
        return getItem(key).path;
    }

    /**
     * Returns the key of the item stored at that path, or "" when there is none.
     */
    synchronized String getKey(String path) {
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            if (entry.getValue().path.length() > 0 && entry.getValue().path.equals(path)) {
                return entry.getKey();
            }
        }
        return "";
    }

    /**
     * This and the other setters create the item for a new key, which can evict the least recently
     * used item and delete its file.
     */
    synchronized void setPath(String key, String path) {
        item(key).path = path;
    }

    synchronized void setSize(String key, int size) {
        item(key).size = size;
    }

    synchronized void setFlag(String key, boolean flag) {
        item(key).downloaded = flag;
    }

    synchronized void setStatus(String key, CacheItemStatus status) {
        CacheItem item = item(key);
        if (item.status != status) {
            item.status = status;
            if (statusCallback != null) {
                // The callback runs with this map's lock held, and only on a real change, so
                // setting the same status twice notifies once.
                statusCallback.onStatusChanged(key, status);
            }
        }
    }

    synchronized void setSizeAndStatus(String key, int size, CacheItemStatus status) {
        setSize(key, size);
        setStatus(key, status);
    }

    /**
     * Copies the other map's items in; on the same key the other map's item wins.
     */
    void merge(AudioCacheMap other) {
        Map<String, CacheItem> otherItems;
        // The other map is copied under its own lock, which is released before this map's lock is
        // taken, so the two locks are never held together.
        synchronized (other) {
            otherItems = new LinkedHashMap<>(other.items);
        }
        synchronized (this) {
            // Each put, even on an existing key, moves that key to the most recently used end, so
            // the merged items end up newest, in the other map's order, and trim evicts this map's
            // own items first.
            items.putAll(otherItems);
            trim();
        }
    }

    /**
     * The file holds a JSON array of the items, least recently used first.
     */
    synchronized void write(File file) throws IOException {
        JSONArray array = new JSONArray();
        try {
            for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
                CacheItem item = entry.getValue();
                array.put(new JSONObject().put("key", entry.getKey()).put("path", item.path)
                        .put("size", item.size).put("status", item.status.name())
                        .put("downloaded", item.downloaded));
            }
        } catch (JSONException e) {
            throw new IOException(e);
        }
        try (Writer writer = new OutputStreamWriter(new FileOutputStream(file), "UTF-8")) {
            writer.write(array.toString());
        }
    }

    /**
     * Adds the items of a file that write made; a missing file throws FileNotFoundException.
     */
    synchronized void read(File file) throws IOException {
        // File.length is 0 for a missing file, and the FileInputStream constructor then throws the
        // FileNotFoundException that callers look for.
        byte[] bytes = new byte[(int) file.length()];
        try (DataInputStream input = new DataInputStream(new FileInputStream(file))) {
            input.readFully(bytes);
        }
        try {
            JSONArray array = new JSONArray(new String(bytes, "UTF-8"));
            for (int i = 0; i < array.length(); i++) {
                JSONObject object = array.getJSONObject(i);
                // Entries go through item() in file order, and write stores least recently used
                // first, so the restored map keeps the saved eviction order; entries beyond
                // cacheSize evict the earliest ones read.
                CacheItem item = item(object.getString("key"));
                item.path = object.getString("path");
                item.size = object.getInt("size");
                item.status = CacheItemStatus.valueOf(object.getString("status"));
                item.downloaded = object.getBoolean("downloaded");
            }
        } catch (JSONException | IllegalArgumentException e) {
            throw new IOException(e);
        }
    }

    /**
     * Returns the item under that key, made and added when absent.
     */
    private CacheItem item(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem();
            items.put(key, item);
            trim();
        }
        return item;
    }

    /**
     * Drops least recently used items until at most cacheSize are left, deleting each downloaded
     * file and reporting it to deleteCallback.
     */
    private void trim() {
        Iterator<Map.Entry<String, CacheItem>> eldest = items.entrySet().iterator();
        while (items.size() > cacheSize) {
            Map.Entry<String, CacheItem> entry = eldest.next();
            eldest.remove();
            CacheItem item = entry.getValue();
            if (item.downloaded && item.path.length() > 0) {
                File file = new File(item.path);
                // A file that is already gone counts as deleted, and items never downloaded are
                // dropped with no callback.
                boolean deleted = !file.exists() || file.delete();
                if (deleteCallback != null) {
                    deleteCallback.onDelete(entry.getKey(), item.path, deleted);
                }
            }
        }
    }
}
