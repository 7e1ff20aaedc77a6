package net.norritix.ayatruqyah;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Reads the dates of podcast feeds: RFC 822 (as in an RSS pubDate, with or without the day name
 * or seconds) and ISO 8601.
 */
public final class DateParser {

    /**
     * parse() accepts a match of just the start of the text, so fuller forms must come before
     * their prefixes, with "yyyy-MM-dd" last.
     */
    private static final String[] PATTERNS = {
            "EEE, d MMM yyyy HH:mm:ss Z", "d MMM yyyy HH:mm:ss Z", "EEE, d MMM yyyy HH:mm Z",
            "d MMM yyyy HH:mm Z", "yyyy-MM-dd'T'HH:mm:ss.SSSXXX", "yyyy-MM-dd'T'HH:mm:ssXXX",
            "yyyy-MM-dd'T'HH:mm:ss", "yyyy-MM-dd"
    };

    private DateParser() {
    }

    /** Returns the date, or null when the text is null or in none of the known forms. */
    public static Date parse(String text) {
        if (text != null) {
            for (String pattern : PATTERNS) {
                // Locale.US so English day and month names parse whatever the device language is.
                SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.US);
                // Strict, so a field out of range such as day 32 fails instead of rolling over.
                format.setLenient(false);
                try {
                    return format.parse(text.trim());
                } catch (ParseException e) {
                    // try the next form
                }
            }
        }
        return null;
    }
}
