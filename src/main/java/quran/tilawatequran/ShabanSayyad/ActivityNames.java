/*
 * Looks up a screen's class name by index in a string-array resource and returns the label of that
 * activity. When the package manager does not know the activity, it falls back to the bare class
 * name.
 */
package quran.tilawatequran.ShabanSayyad;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;

public class ActivityNames {
    /**
     * The label of the screen at the index in activity_000_classes; "" for an index outside it.
     */
    public static String getName(Context context, int index) {
        String[] classNames = context.getResources().getStringArray(R.array.activity_000_classes);
        if (index < 0 || index >= classNames.length) {
            return "";
        }
        PackageManager pm = context.getPackageManager();
        try {
            // Array entries are class names relative to the app package, so the package name and a
            // dot are put in front before the lookup.
            ComponentName component = new ComponentName(context, context.getPackageName() + "." + classNames[index]);
            return pm.getActivityInfo(component, 0).loadLabel(pm).toString();
        } catch (PackageManager.NameNotFoundException e) {
            return classNames[index];
        }
    }
}
