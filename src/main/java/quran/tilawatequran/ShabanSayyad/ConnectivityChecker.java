package quran.tilawatequran.ShabanSayyad;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Answers whether downloads can run now. The app's screens and the cache service hand it the
 * application context when they are created.
 */
public class ConnectivityChecker {
    private static Context appContext;

    static void init(Context context) {
        appContext = context.getApplicationContext();
    }

    public static boolean isConnected() {
        if (appContext == null) {
            return false;
        }
        ConnectivityManager manager = (ConnectivityManager) appContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = (manager != null) ? manager.getActiveNetworkInfo() : null;
        return (info != null) && info.isConnected();
    }

    /**
     * The cache lives on shared storage, so it can be used only while that is mounted.
     */
    public static boolean isCacheEnabled() {
        return StorageUtils.isExternalStorageAvailable();
    }
}
