package quran.tilawatequran.ShabanSayyad;

import android.content.Context;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

/**
 * Theme and colour look-ups.
 */
public class ThemeUtils {
    /**
     * The colour an attribute of the context's theme names; 0 when the theme does not set it.
     */
    public static int getThemeColor(Context context, int attr) {
        TypedValue value = new TypedValue();
        if (!context.getTheme().resolveAttribute(attr, value, true)) {
            return 0;
        }
        return (value.resourceId != 0) ? context.getResources().getColor(value.resourceId) : value.data;
    }

    /**
     * The resource an attribute of the context's theme points at; 0 for none.
     */
    public static int getAttrResource(Context context, int attr) {
        TypedValue value = new TypedValue();
        return context.getTheme().resolveAttribute(attr, value, false) ? value.data : 0;
    }

    public static Context getThemeOf(Context context, int themeResId) {
        return new ContextThemeWrapper(context, themeResId);
    }

    /**
     * The theme's primary text colour, which it draws on its own background.
     */
    public static int getPrimaryColor(Context themed) {
        return getThemeColor(themed, android.R.attr.textColorPrimary);
    }

    /**
     * The colour halfway between the given one and the theme's background colour, for controls
     * that are switched off.
     */
    public static int blend(Context themed, int color) {
        int background = getThemeColor(themed, R.attr.colorPrimary);
        return Color.argb(Color.alpha(color),
                (Color.red(color) + Color.red(background)) / 2,
                (Color.green(color) + Color.green(background)) / 2,
                (Color.blue(color) + Color.blue(background)) / 2);
    }
}
