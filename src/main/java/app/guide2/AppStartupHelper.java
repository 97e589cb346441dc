/*
 * Reads the package's first-install time from PackageManager.
 */
package app.guide2;

import android.content.pm.PackageManager;

import java.util.Date;

public class AppStartupHelper {

    /**
     * When the package was first installed, or null when the package is not known.
     */
    public static Date getInstallDate(PackageManager packageManager, String packageName) {
        try {
            // firstInstallTime is in milliseconds since the epoch, which Date takes as it is;
            // flags 0 asks for no extra package data.
            return new Date(packageManager.getPackageInfo(packageName, 0).firstInstallTime);
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }
}
