/*
 * Reads the app name and package through the AppController instance, so that instance must exist
 * first. The share link is the store details page of the running package.
 */
package util;

import com.dalleren.guidatv.AppController;
import com.dalleren.guidatv.no.R;

/**
 * App name, store share URL and support e-mail address for the info screen.
 */
public class AppInfo {

    public static String getName() {
        return AppController.getInstance().getString(R.string.app_name);
    }

    public static String getShareUrl() {
        return "https://play.google.com/store/apps/details?id=" + AppController.getInstance().getPackageName();
    }

    public static String getSupportEmail() {
        return "support@developer.example";
    }
}
