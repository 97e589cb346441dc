/*
 * Static entry points for the detail screen: three pass their arguments unchanged to
 * CalendarRepository, and encodeUrl escapes text through Uri.encode.
 */
package app.guide2;

import android.content.Context;
import android.net.Uri;

/**
 * Helpers of the detail screen; the time and connectivity ones hand on to CalendarRepository.
 */
public class AppUtils {

    public static String formatTime(String time, Context context) {
        return CalendarRepository.formatTime(time, context);
    }

    public static boolean isWifiConnected(Context context) {
        return CalendarRepository.isWifiConnected(context);
    }

    public static boolean isNetworkAvailable(Context context) {
        return CalendarRepository.isConnected(context);
    }

    /**
     * Escapes what a URL may not hold as it is (spaces, accented letters...), keeping its
     * structure and any escapes already made, e.g. "http://h/a b.png" -> "http://h/a%20b.png".
     */
    public static String encodeUrl(String url) {
        // Characters in the second argument are left as they are, '%' among them, so existing
        // escapes are not encoded twice; every other character is percent-encoded as UTF-8.
        return Uri.encode(url, ":/?#[]@!$&'()*+,;=%~");
    }
}
