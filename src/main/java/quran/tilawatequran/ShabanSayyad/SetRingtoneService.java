package quran.tilawatequran.ShabanSayyad;

import android.app.IntentService;
import android.content.Intent;

/**
 * SKELETON: to be implemented.
 */
public class SetRingtoneService extends IntentService {
    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
    }
}
