package quran.tilawatequran.ShabanSayyad;

import android.content.Context;

public class AppInfo {
    /**
     * The app's name, as the launcher shows it.
     */
    public static String getName(Context context, int color) {
        return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
    }

    /**
     * The theme's accent colour.
     */
    public static int getDefaultColor(Context context) {
        return ThemeUtils.getThemeColor(context, R.attr.colorAccent);
    }
}
