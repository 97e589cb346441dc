/*
 * Asks each enabled provider for its cached fix and keeps the newest; it never requests a new fix.
 */
package util;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;

import androidx.core.content.ContextCompat;

/**
 * The newest last known location of the enabled providers; null without the permission or when
 * none is known.
 */
public class LocationHelper {

    public static Location getLastLocation(Context context) {
        // Only fine-location permission is checked, so holding coarse permission alone also
        // returns null.
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED) {
            return null;
        }
        LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        Location best = null;
        for (String provider : lm.getProviders(true)) {
            Location l = lm.getLastKnownLocation(provider);
            // Compares fix times: a GPS fix at time 1000 loses to a network fix at 2000. On equal
            // times, the provider listed first is kept.
            if (l != null && (best == null || l.getTime() > best.getTime())) best = l;
        }
        return best;
    }
}
