package quran.tilawatequran.ShabanSayyad;

import android.content.Context;

/**
 * The cache record of one source URI: its status, the saved playback position and the
 * downloaded file.
 */
public class CacheItem {
    public enum CacheStatus {
        NONE(R.string.status_none),
        QUEUED(R.string.status_queued),
        DOWNLOADING(R.string.status_downloading),
        DOWNLOADED(R.string.status_downloaded),
        PLAYING(R.string.status_playing),
        STREAMING(R.string.status_streaming),
        PAUSED(R.string.status_paused),
        STOPPED(R.string.status_stopped),
        CANCELLED(R.string.status_cancelled),
        ERROR(R.string.status_error),
        READY(R.string.status_ready);

        private final int labelResId;

        CacheStatus(int labelResId) {
            this.labelResId = labelResId;
        }

        public String getDisplayText(Context context) {
            return context.getString(labelResId);
        }
    }

    public CacheStatus status = CacheStatus.NONE;
    /**
     * Saved playback position in ms; -1 when there is none.
     */
    public int progress = -1;
    public boolean downloaded;
    /**
     * Name of the downloaded file in the cache directory.
     */
    public String fileName;
    public String tempPath;

    public static CacheItem emptyItem() {
        return new CacheItem();
    }
}
