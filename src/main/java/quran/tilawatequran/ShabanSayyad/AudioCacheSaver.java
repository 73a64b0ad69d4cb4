package quran.tilawatequran.ShabanSayyad;

import android.app.IntentService;
import android.content.Intent;

/**
 * SKELETON: to be implemented.
 */
public class AudioCacheSaver extends IntentService {
    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
    }
}
