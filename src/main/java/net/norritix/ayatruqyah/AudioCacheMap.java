package net.norritix.ayatruqyah;

import android.content.Context;

import java.io.File;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

/**
 * The download cache: episode uri to CacheItem, least recently used first. Past its capacity it
 * drops the eldest entry and deletes that entry's file. AudioCacheSaver and AudioCacheLoader write
 * and read it whole (serialized); they and the readers here lock on the map.
 */
public class AudioCacheMap extends LinkedHashMap<String, CacheItem> {
    /**
     * Saved maps are read back with readObject, so changing this makes files saved earlier fail to
     * load.
     */
    private static final long serialVersionUID = 1L;

    /** Stands for "no map"; never changed. */
    public static final AudioCacheMap EMPTY_MAP = new AudioCacheMap(0, null);

    /**
     * Listeners are not saved, so a map read back has none until they are set again.
     */
    public transient AudioCacheApi.StatusListener cacheStatusListener;
    public transient DeleteListener deleteListener;
    /**
     * With capacity 0, as in EMPTY_MAP, every put drops the entry again at once.
     */
    private final int capacity;

    public interface DeleteListener {
        void onDeleted(String fromUri, String toPath, boolean success);
    }

    public AudioCacheMap(int capacity, DeleteListener deleteListener) {
        // Access order: get and put move an entry to the end, so the eldest is the least recently
        // used. Reads therefore change the map too and must hold the lock.
        super(16, 0.75f, true);
        this.capacity = capacity;
        this.deleteListener = deleteListener;
    }

    @Override
    protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {
        // Called after each insert and drops at most one entry per insert.
        if (size() <= this.capacity) {
            return false;
        }
        final String fromUri = eldest.getKey();
        String fileName = eldest.getValue().fileName;
        // A null name becomes "" only so the path can be built; the check below then skips
        // deletion.
        final String path = new File(getCacheDirectory(), fileName != null ? fileName : "").getPath();
        // The entry is dropped even when no file is deleted; deletion runs on another thread and
        // reports later.
        if (fileName != null && fileName.length() > 0 && new File(path).exists()) {
            new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                @Override
                public void onResult(boolean success) {
                    if (deleteListener != null) {
                        deleteListener.onDeleted(fromUri, path, success);
                    }
                }
            }).execute(path);
        }
        return true;
    }

    /** Takes in every entry of other; where both hold a uri, other's entry wins. */
    public synchronized void mergeFrom(AudioCacheMap other) {
        // Locks this map, then other: two maps must not be merged into each other at the same
        // time.
        synchronized (other) {
            // putAll goes through put, so entries past capacity evict this map's eldest entries
            // and delete their files.
            putAll(other);
        }
    }

    /** The entry of key, created when missing. */
    private CacheItem getOrCreateItem(String key) {
        CacheItem item = get(key);
        // Creating an entry is an insert, so it may evict the eldest one.
        if (item == null) {
            item = new CacheItem();
            put(key, item);
        }
        return item;
    }

    public synchronized void setProgress(String key, int progress) {
        getOrCreateItem(key).progress = progress;
    }

    public synchronized int getProgress(String key) {
        // A missing key reads as CacheItem.empty()'s values and is not added.
        return getItem(key).progress;
    }

    /**
     * Two separate locked steps: another thread may see the new progress with the old status.
     */
    public void updateItem(String key, int progress, CacheItem.CacheStatus status) {
        setProgress(key, progress);
        setItemState(key, status);
    }

    public synchronized void setPinned(String key, boolean pinned) {
        getOrCreateItem(key).pinned = pinned;
    }

    /** Tells cacheStatusListener (outside the lock) when the status changes. */
    public void setItemState(String key, CacheItem.CacheStatus status) {
        boolean changed;
        synchronized (this) {
            CacheItem item = getOrCreateItem(key);
            // Setting the same status again tells no one.
            changed = item.status != status;
            item.status = status;
        }
        // Read once, so a listener cleared in the meantime is not called after the null check.
        AudioCacheApi.StatusListener listener = this.cacheStatusListener;
        if (changed && listener != null) {
            listener.onStatusChanged(key, status);
        }
    }

    public synchronized CacheItem.CacheStatus getItemState(String key) {
        return getItem(key).status;
    }

    /** Downloaded and kept: pinned, with a file name. */
    public synchronized boolean isCached(String key) {
        // Pinned alone is not enough: an entry without a file name counts as not cached.
        return getItem(key).pinned && getCacheFileName(key).length() > 0;
    }

    public synchronized boolean hasItem(String key) {
        return containsKey(key);
    }

    /** The full path of key's file, "" when it has none. */
    public synchronized String getFilePath(String key) {
        String fileName = getCacheFileName(key);
        return fileName.length() > 0 ? new File(getCacheDirectory(), fileName).getPath() : "";
    }

    public synchronized void setFilePath(String key, String fileName) {
        getOrCreateItem(key).fileName = fileName;
    }

    /** The name a download of key is written under: the same for the same uri. */
    public String getTempFileName(String key) {
        // A name-based UUID of the uri's bytes in the platform charset: the same uri always gives
        // the same file name, so a new download of it writes over the old one.
        return UUID.nameUUIDFromBytes(key.getBytes()).toString();
    }

    /** "audio_cache" in the app's external files dir, or in its files dir when there is none. */
    public String getCacheDirectory() {
        // Needs the application context; it reads no entries, so it takes no lock.
        Context context = PodcastApplication.getContext();
        File dir = context.getExternalFilesDir(null);
        return new File(dir != null ? dir : context.getFilesDir(), "audio_cache").getPath();
    }

    public synchronized String getCacheFileName(String key) {
        String fileName = getItem(key).fileName;
        return fileName != null ? fileName : "";
    }

    public synchronized CacheItem getItem(String key) {
        CacheItem item = get(key);
        return item != null ? item : CacheItem.empty();
    }
}
