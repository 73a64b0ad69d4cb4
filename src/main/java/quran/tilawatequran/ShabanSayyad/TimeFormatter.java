package quran.tilawatequran.ShabanSayyad;

import android.content.Context;
import android.text.format.Formatter;

import java.util.Locale;

/**
 * Formats play times as m:ss, or h:mm:ss when there are hours, and download progress texts.
 */
public class TimeFormatter {
    public static String formatMillis(int millis) {
        return formatSeconds(millis / 1000);
    }

    public static String formatSeconds(int seconds) {
        if (seconds < 0) {
            seconds = 0;
        }
        int hours = seconds / 3600, minutes = (seconds / 60) % 60;
        seconds %= 60;
        return hours > 0
                ? String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds)
                : String.format(Locale.US, "%d:%02d", minutes, seconds);
    }

    /**
     * Fills a template with two size placeholders, done and total, as "1.2 MB".
     */
    public static String formatDownloadProgress(Context context, long done, long total, String template) {
        return String.format(template, Formatter.formatFileSize(context, done), Formatter.formatFileSize(context, total));
    }

    public static String formatDownloadProgress(Context context, long done, String template) {
        return String.format(template, Formatter.formatFileSize(context, done));
    }

    /**
     * Byte counts as ints for a ProgressBar: kilobytes, so files up to 2 TB fit and done and
     * total keep their ratio.
     */
    public static int toProgressValue(long bytes) {
        return (int) (bytes / 1024);
    }
}
