/*
 * Static helpers whose only shared state is appContext, which init stores so that showError can
 * still show its toast when the caller passes null. Times and days are reformatted with
 * SimpleDateFormat, and each falls back to its input when parsing fails. Connectivity is read from
 * ConnectivityManager's active network. Volley failures are named in the log and reported on
 * screen with one fixed message.
 */
package app.guide2;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.text.format.DateFormat;
import android.util.Log;
import android.widget.Toast;

import com.android.volley.NoConnectionError;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.dalleren.guidatv.no.R;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * Date and time helpers, connectivity checks and the one report of a failed request.
 */
public class CalendarRepository {

    private static final String TAG = "CalendarRepository";

    private static Context appContext;

    /**
     * Keeps the application context, used for error reports whose caller has no context.
     */
    public static void init(Context context) {
        appContext = context.getApplicationContext();
    }

    /**
     * An "HH:mm" time as the device shows times: unchanged on a 24-hour device, "h:mm AM/PM"
     * otherwise. A time that does not parse is returned as it is.
     */
    public static String formatTime(String time, Context context) {
        // A null time comes back as null, and on a 24-hour device no parsing is done.
        if (time == null || DateFormat.is24HourFormat(context)) {
            return time;
        }
        try {
            // Parsed with Locale.US so the digits read the same on any device. The output uses the
            // default locale's AM/PM markers, so "18:30" becomes "6:30 PM" on an English device.
            Date date = new SimpleDateFormat("HH:mm", Locale.US).parse(time);
            return new SimpleDateFormat("h:mm a", Locale.getDefault()).format(date);
        } catch (ParseException e) {
            return time;
        }
    }

    /**
     * A "yyyy-MM-dd" day written the Italian way, "dd/MM/yyyy"; a day that does not parse is
     * returned as it is.
     */
    public static String getDayLabel(String day) {
        try {
            Date date = new SimpleDateFormat("yyyy-MM-dd", Locale.US).parse(day);
            return new SimpleDateFormat("dd/MM/yyyy", Locale.US).format(date);
        } catch (ParseException e) {
            return day;
        }
    }

    /**
     * Returns the same day at 00:00:00.000 in the device's default time zone.
     */
    public static Date getStartOfDay(Date date) {
        Calendar c = Calendar.getInstance();
        c.setTime(date);
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        return c.getTime();
    }

    public static boolean isNumeric(String text) {
        // matches needs the whole text to be digits: "42" gives true, while "-3" and "4a" give
        // false. No range is checked, so a long digit string passes even when it does not fit an
        // int.
        return text != null && text.matches("\\d+");
    }

    public static boolean isConnected(Context context) {
        NetworkInfo info = activeNetwork(context);
        return info != null && info.isConnected();
    }

    public static boolean isWifiConnected(Context context) {
        NetworkInfo info = activeNetwork(context);
        return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
    }

    private static NetworkInfo activeNetwork(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Null when the service is unavailable or no network is active, and both checks then
        // report false.
        return cm != null ? cm.getActiveNetworkInfo() : null;
    }

    /**
     * Reports a failed request: a log line naming the failure and a short connection-error
     * message on screen.
     */
    public static void showError(Context context, VolleyError error) {
        String what;
        // Timeouts and lost connections are tested first because they carry no response. Otherwise
        // the HTTP status is logged, and a null message is logged as "null".
        if (error instanceof TimeoutError) {
            what = "timeout";
        } else if (error instanceof NoConnectionError) {
            what = "no connection";
        } else if (error.networkResponse != null) {
            what = "HTTP " + error.networkResponse.statusCode;
        } else {
            what = String.valueOf(error.getMessage());
        }
        Log.w(TAG, "request failed: " + what);

        // Falls back to the context kept by init; before init, a null context means only the log
        // line is written.
        Context ctx = context != null ? context : appContext;
        if (ctx != null) {
            Toast.makeText(ctx, R.string.errore_connessione, Toast.LENGTH_SHORT).show();
        }
    }

    public static void notifyError(Context context, VolleyError error) {
        showError(context, error);
    }

    public static void handleVolleyError(Context context, VolleyError error) {
        showError(context, error);
    }
}
