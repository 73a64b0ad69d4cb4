package quran.tilawatequran.ShabanSayyad;

import android.app.Activity;
import android.content.Intent;

/**
 * Opens the episode screen once an interstitial has been dealt with.
 */
public class EpisodeOpener implements Runnable {
    private final Activity activity;
    private final Intent intent;

    public EpisodeOpener(Activity activity, Intent intent) {
        this.activity = activity;
        this.intent = intent;
    }

    @Override
    public void run() {
        activity.startActivity(intent);
    }
}
