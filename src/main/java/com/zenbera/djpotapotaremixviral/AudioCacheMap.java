package com.zenbera.djpotapotaremixviral;

import android.content.Context;
import android.net.Uri;
import android.os.Environment;

import java.io.File;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The audio cache index: URL to CacheItem, holding at most capacity items. Past that the least
 * recently used item leaves, and its downloaded file is deleted. The service reads and writes it on
 * the main thread, the loader, saver and updater on their worker threads, so every access locks it.
 */
public class AudioCacheMap {
    /**
     * Told of the deletion of an evicted item's file, with its URL and path.
     */
    public interface FileDeleteListener {
        void onFileDeleted(String target, String message, boolean deleted);
    }

    public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    public volatile AudioCacheApi.StatusListener statusListener;
    public volatile FileDeleteListener deleteListener;

    private final LinkedHashMap<String, CacheItem> items;

    public AudioCacheMap(final int capacity, FileDeleteListener deleteListener) {
        this.deleteListener = deleteListener;
        items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true) {
            @Override
            protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {
                if (size() <= capacity) {
                    return false;
                }
                CacheItem item = eldest.getValue();
                if (item.downloaded && item.path.length() > 0) {
                    boolean deleted = new File(item.path).delete();
                    FileDeleteListener listener = AudioCacheMap.this.deleteListener;
                    if (listener != null) {
                        listener.onFileDeleted(eldest.getKey(), item.path, deleted);
                    }
                }
                return true;
            }
        };
    }

    private CacheItem obtain(String url) {
        CacheItem item = items.get(url);
        if (item == null) {
            item = new CacheItem();
            items.put(url, item);
        }
        return item;
    }

    public synchronized CacheItem getItem(String url) {
        CacheItem item = items.get(url);
        return item != null ? item : CacheItem.empty();
    }

    public synchronized boolean contains(String url) {
        return items.containsKey(url);
    }

    public synchronized CacheItem.Status getStatus(String url) {
        return getItem(url).status;
    }

    public synchronized boolean isDownloaded(String url) {
        return getItem(url).downloaded;
    }

    public synchronized String getPath(String url) {
        return getItem(url).path;
    }

    public String getFileName(String url) {
        return new File(getPath(url)).getName();
    }

    public void setStatus(String url, CacheItem.Status status) {
        synchronized (this) {
            obtain(url).status = status;
        }
        AudioCacheApi.StatusListener listener = statusListener;
        if (listener != null) {
            listener.onStatusChanged(url, status);
        }
    }

    public synchronized void setProgress(String url, int progress) {
        obtain(url).progress = progress;
    }

    public void updateItem(String url, int progress, CacheItem.Status status) {
        setProgress(url, progress);
        setStatus(url, status);
    }

    public synchronized void setDownloaded(String url, boolean downloaded) {
        obtain(url).downloaded = downloaded;
    }

    public synchronized void setPath(String url, String path) {
        obtain(url).path = path;
    }

    /**
     * The public Music folder of external storage.
     */
    public String getFolder() {
        return Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC).getAbsolutePath();
    }

    /**
     * The cache folder plus the URL's last path segment.
     */
    public String createPath(String url) {
        return new File(getFolder(), Uri.parse(url).getLastPathSegment()).getAbsolutePath();
    }

    /**
     * Copies other's items over this map's own.
     */
    public void mergeFrom(AudioCacheMap other) {
        putItems(other.getItems());
    }

    synchronized Map<String, CacheItem> getItems() {
        return new LinkedHashMap<String, CacheItem>(items);
    }

    synchronized void putItems(Map<String, CacheItem> other) {
        items.putAll(other);
    }

    /**
     * Reads an index file of app-private storage into a new map of the default capacity. A missing
     * file throws FileNotFoundException.
     */
    @SuppressWarnings("unchecked")
    static AudioCacheMap readFrom(Context context, String filename) throws IOException {
        try (ObjectInputStream in = new ObjectInputStream(context.openFileInput(filename))) {
            AudioCacheMap cache = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
            cache.putItems((Map<String, CacheItem>) in.readObject());
            return cache;
        } catch (ClassNotFoundException | ClassCastException e) {
            throw new IOException("Not an audio cache file: " + filename, e);
        }
    }

    void writeTo(Context context, String filename) throws IOException {
        try (ObjectOutputStream out = new ObjectOutputStream(context.openFileOutput(filename, Context.MODE_PRIVATE))) {
            out.writeObject(getItems());
        }
    }
}
