/*
 * Both fields are first set to the raw input, so a failed parse, including one where either value
 * is null, leaves them exactly as given. The formats fix Locale.US, so digits do not follow the
 * device language.
 */
package util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Turns the server's date ("yyyy-MM-dd") and time ("HH:mm:ss") into the "yyyy-MM-dd" date and
 * "HH:mm" time that the app stores and parses. One instance may be reused: read getDate and
 * getTime after each parse. A pair that cannot be parsed is kept as it came.
 */
public class DateTimeParser {

    private String date;
    private String time;

    public DateTimeParser() {
    }

    public DateTimeParser(String date, String time) {
        parse(date, time);
    }

    public void parse(String date, String time) {
        this.date = date;
        this.time = time;
        try {
            // parse(String) ignores text after the pattern, so "20:30:00" reads as 20:30. Parsing
            // is lenient, so a time of "24:15:00" comes out as "00:15" with the following day's
            // date.
            Date d = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US).parse(date + " " + time);
            this.date = new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(d);
            this.time = new SimpleDateFormat("HH:mm", Locale.US).format(d);
        } catch (ParseException e) {
            // kept as given
        }
    }

    public String getDate() {
        return date;
    }

    public String getTime() {
        return time;
    }
}
