/*
 * Writes to Logcat only: debug level under the caller's tag, debug under the class tag for the
 * static call, and error level for logError. String.valueOf turns a null message into the text
 * "null".
 */
package logging;

import android.util.Log;

/**
 * Diagnostic log lines: the static log(message) from Java, and the shared instance's log(tag,
 * message) and logError(message) from Kotlin.
 */
public class AnalyticsLogger {

    private static final String TAG = "AnalyticsLogger";

    public static final AnalyticsLogger instance = new AnalyticsLogger();

    public static void log(String message) {
        instance.log(TAG, message);
    }

    public void log(String tag, String message) {
        Log.d(tag, String.valueOf(message));
    }

    public void logError(String message) {
        Log.e(TAG, String.valueOf(message));
    }
}
