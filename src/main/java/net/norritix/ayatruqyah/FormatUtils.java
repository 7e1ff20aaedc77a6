package net.norritix.ayatruqyah;

import android.content.Context;
import android.text.format.Formatter;

import java.util.Locale;

/**
 * Formats times and byte counts for display.
 */
public class FormatUtils {

    /** "m:ss", or "h:mm:ss" from an hour on; e.g. 65000 gives "1:05". */
    public static String formatMillis(int millis) {
        // Truncates: 1999 ms shows as "0:01".
        return formatSeconds(millis / 1000);
    }

    public static String formatSeconds(int seconds) {
        // e.g. 3725 s gives 1 h, 62 % 60 = 2 min and 5 s: "1:02:05".
        int hours = seconds / 3600;
        int minutes = seconds / 60 % 60;
        int secs = seconds % 60;
        return hours > 0 ? String.format(Locale.US, "%d:%02d:%02d", hours, minutes, secs)
                : String.format(Locale.US, "%d:%02d", minutes, secs);
    }

    /** Fills format's two places with the byte counts in short form, e.g. "1.2 MB". */
    public static String formatProgress(Context context, long bytes, long totalBytes, String format) {
        // The sizes are already text, so format's places must take strings, e.g. two %s.
        return String.format(format, Formatter.formatShortFileSize(context, bytes),
                Formatter.formatShortFileSize(context, totalBytes));
    }

    public static String formatBytes(Context context, long bytes, String format) {
        return String.format(format, Formatter.formatShortFileSize(context, bytes));
    }

    /** A byte count as a progress bar value: whole kilobytes, so up to 2 TB fits an int. */
    public static int toProgressValue(long bytes) {
        // Shifting by 10 divides by 1024: 5,000,000 bytes give 4882. An unknown length of -1 stays
        // -1.
        return (int) Math.min(bytes >> 10, Integer.MAX_VALUE);
    }
}
