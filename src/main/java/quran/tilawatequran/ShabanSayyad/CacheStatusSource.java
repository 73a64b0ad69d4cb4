package quran.tilawatequran.ShabanSayyad;

/**
 * Where the list rows read each source URI's cache status and saved position from.
 */
public interface CacheStatusSource {
    int getProgress(String uriOrEncoded);

    CacheItem.CacheStatus getStatus(String uriOrEncoded);

    interface StatusListener {
        void onStatusChanged(String uriString, CacheItem.CacheStatus status);
    }
}
