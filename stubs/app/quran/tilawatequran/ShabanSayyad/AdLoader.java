/*
 * Stand-in for the app's ad service, which is not rebuilt here: it loads no ads, leaves the ad
 * container empty, and lets an interstitial request go straight on to what follows it.
 */
package quran.tilawatequran.ShabanSayyad;

import android.app.Activity;
import android.widget.LinearLayout;

public class AdLoader {
    public static void load(Activity activity, LinearLayout container) {
    }

    public static void reset() {
    }

    public static void onActivityStopped(Activity activity) {
    }

    public static void showInterstitial(Activity activity, EpisodeOpener opener) {
        opener.run();
    }
}
