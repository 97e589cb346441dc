/*
 * Keeps one instant and formats it with any pattern on each call, building a new formatter in the
 * default locale and time zone.
 */
package datetime;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Formats an instant (epoch millis) with a SimpleDateFormat pattern.
 */
public class TimeFormatter {
    private final long millis;

    public TimeFormatter(long millis) {
        this.millis = millis;
    }

    public String format(String pattern) {
        return new SimpleDateFormat(pattern, Locale.getDefault()).format(new Date(millis));
    }
}
