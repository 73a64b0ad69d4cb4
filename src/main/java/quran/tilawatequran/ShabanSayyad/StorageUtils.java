package quran.tilawatequran.ShabanSayyad;

import android.os.Environment;

public class StorageUtils {
    /**
     * Whether the shared storage that holds downloads is mounted and writable.
     */
    public static boolean isExternalStorageAvailable() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }
}
