/*
 * Stores the consent status as an int under "consent_status" in the default shared preferences;
 * apply writes it in the background.
 */
package app.guide2;

import android.content.Context;
import android.preference.PreferenceManager;

/**
 * The app's own copy of the ads-consent status (0 = unknown, after a reset).
 */
public class ConsentPrefs {

    public static void setStatus(Context context, int status) {
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putInt("consent_status", status).apply();
    }
}
