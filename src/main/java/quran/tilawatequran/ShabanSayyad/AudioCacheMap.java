/*
 * Keeps cache records in an access-ordered LinkedHashMap. Its eviction hook drops the least
 * recently touched record once the size exceeds capacity, deletes that record's downloaded file on
 * a background task and reports through deleteCallback. Setters create a missing record on first
 * use, naming its file with encode, and only setStatus notifies statusListener. Record reads and
 * writes lock the map itself, while the volatile listener fields are read once into locals before
 * use.
 */
package quran.tilawatequran.ShabanSayyad;

import android.os.Environment;

import java.io.File;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The cache records of one cache file, keyed by source URI. A key may also be given in its
 * encoded form, the name of its file in the download directory. Past its capacity the least
 * recently used record is dropped and its downloaded file deleted.
 */
public class AudioCacheMap {
    /**
     * With capacity 0 every insert is evicted at once, so EMPTY never keeps a record.
     */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    public interface FileDeleteCallback {
        void onFileDeleteResult(String fromUri, String toPath, boolean success);
    }

    public volatile FileDeleteCallback deleteCallback;
    public volatile CacheStatusSource.StatusListener statusListener;
    private final Map<String, CacheItem> records;

    public AudioCacheMap(final int capacity, FileDeleteCallback deleteCallback) {
        this.deleteCallback = deleteCallback;
        // The final true makes order follow access: get and put both move a key to the end, so the
        // eldest entry is the least recently touched one.
        this.records = new LinkedHashMap<String, CacheItem>(16, 0.75f, true) {
            @Override
            protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {
                if (size() <= capacity) {
                    return false;
                }
                // Only a finished download has a file to remove; a record that is still partial is
                // dropped without deleting anything.
                if (eldest.getValue().downloaded) {
                    deleteFile(eldest.getKey(), getFilePath(eldest.getKey()));
                }
                return true;
            }
        };
    }

    private void deleteFile(final String uri, final String path) {
        new AsyncFileDeleter(new AsyncFileDeleter.DeleteResultListener() {
            @Override
            public void onResult(boolean success) {
                // The volatile field is read once, so a change from another thread cannot null it
                // between the check and the call.
                FileDeleteCallback callback = deleteCallback;
                if (callback != null) {
                    callback.onFileDeleteResult(uri, path, success);
                }
            }
        }).execute(path);
    }

    /**
     * The file name a source URI is downloaded to: a hash of the URI, then its last path segment.
     * A name that is already encoded is returned as it is.
     */
    static String encode(String uriOrEncoded) {
        if (uriOrEncoded.indexOf('/') < 0) {
            return uriOrEncoded;
        }
        String name = uriOrEncoded.substring(uriOrEncoded.lastIndexOf('/') + 1).replaceAll("[^A-Za-z0-9._-]", "_");
        return Integer.toHexString(uriOrEncoded.hashCode()) + "_" + name;
    }

    /**
     * Get-or-create under the lock. Used by the unsynchronized setters, so a first write may also
     * evict the eldest record.
     */
    private synchronized CacheItem record(String key) {
        CacheItem item = records.get(key);
        if (item == null) {
            item = new CacheItem();
            item.fileName = encode(key);
            records.put(key, item);
        }
        return item;
    }

    public synchronized Map<String, CacheItem> snapshot() {
        // The copy lets callers iterate without holding the lock; the CacheItem objects themselves
        // are shared with it.
        return new LinkedHashMap<>(records);
    }

    public synchronized void put(String key, CacheItem item) {
        records.put(key, item);
    }

    public synchronized int getProgress(String key) {
        CacheItem item = records.get(key);
        // -1 means no record at all, as opposed to a record at 0 progress.
        return item != null ? item.progress : -1;
    }

    public void setProgress(String key, int progress) {
        record(key).progress = progress;
    }

    public void setProgressAndStatus(String key, int progress, CacheItem.CacheStatus status) {
        setProgress(key, progress);
        setStatus(key, status);
    }

    public synchronized boolean isCached(String key) {
        return key != null && records.containsKey(key);
    }

    public synchronized boolean isFileReady(String key) {
        CacheItem item = records.get(key);
        return item != null && item.downloaded;
    }

    /**
     * Tells the status listener of every change.
     */
    public void setStatus(String key, CacheItem.CacheStatus status) {
        CacheItem item = record(key);
        // Setting the same status again is silent, so the listener sees only real changes.
        if (item.status != status) {
            item.status = status;
            CacheStatusSource.StatusListener listener = statusListener;
            if (listener != null) {
                listener.onStatusChanged(key, status);
            }
        }
    }

    public synchronized CacheItem.CacheStatus getStatus(String key) {
        CacheItem item = records.get(key);
        return item != null ? item.status : CacheItem.CacheStatus.NONE;
    }

    public void setDownloaded(String key, boolean downloaded) {
        record(key).downloaded = downloaded;
    }

    public synchronized CacheItem getItem(String key) {
        CacheItem item = records.get(key);
        return item != null ? item : CacheItem.emptyItem();
    }

    public String getDirectory() {
        return new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PODCASTS),
                "ShabanSayyad").getAbsolutePath();
    }

    public String getFilePath(String uriOrEncoded) {
        return getDirectory() + File.separator + encode(uriOrEncoded);
    }

    public synchronized String getTempPath(String key) {
        CacheItem item = records.get(key);
        // With no stored temp path, the default is the final file path plus ".part", in the same
        // directory.
        return (item != null && item.tempPath != null) ? item.tempPath : getFilePath(key) + ".part";
    }

    public void setTempPath(String key, String tempPath) {
        record(key).tempPath = tempPath;
    }

    public String getDisplayName(String uriOrEncoded) {
        return uriOrEncoded.substring(uriOrEncoded.lastIndexOf('/') + 1);
    }

    /**
     * Takes in every record of the other map; the other map's record wins where both have one.
     */
    public void mergeFrom(AudioCacheMap other) {
        // The other map's snapshot is taken under its own lock before this one is taken, so the
        // two locks are never held together. putAll can also push this map past capacity and
        // evict.
        Map<String, CacheItem> entries = other.snapshot();
        synchronized (this) {
            records.putAll(entries);
        }
    }
}
