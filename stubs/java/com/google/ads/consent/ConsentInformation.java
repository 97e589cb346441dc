package com.google.ads.consent;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * STAND-IN for the consent library's ConsentInformation (not served by any registry). It keeps
 * the consent state in its own SharedPreferences file; reset() clears it. No consent form, no
 * network.
 */
public class ConsentInformation {
    private final SharedPreferences prefs;

    private ConsentInformation(Context context) {
        prefs = context.getSharedPreferences("consent_information", Context.MODE_PRIVATE);
    }

    public static ConsentInformation getInstance(Context context) {
        return new ConsentInformation(context.getApplicationContext());
    }

    public void reset() {
        prefs.edit().clear().apply();
    }
}
