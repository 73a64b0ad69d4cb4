package quran.tilawatequran.ShabanSayyad;

import android.app.IntentService;
import android.content.Intent;

/**
 * SKELETON: to be implemented.
 */
public class AudioCacheUpdater extends IntentService {
    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
    }
}
