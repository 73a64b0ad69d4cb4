package quran.tilawatequran.ShabanSayyad;

import android.app.IntentService;
import android.content.Intent;

/**
 * SKELETON: to be implemented.
 */
public class FileDownloader extends IntentService {
    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
    }
}
