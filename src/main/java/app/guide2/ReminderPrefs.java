/*
 * Reads reminder settings: the notification lead time in minutes, stored as text with a default of
 * "5", and a region that is always empty.
 */
package app.guide2;

import android.preference.PreferenceManager;

import com.dalleren.guidatv.AppController;

public class ReminderPrefs {

    public static String getReminderMinutes() {
        return PreferenceManager.getDefaultSharedPreferences(AppController.getInstance())
                .getString("pref_minuti_anticipo_notifica", "5");
    }

    public static String getRegion() {
        return "";
    }
}
