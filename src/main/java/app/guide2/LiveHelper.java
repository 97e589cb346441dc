/*
 * Hands a live-stream URL to the system with ACTION_VIEW, so any app that handles that URL can
 * play it; open makes the same call.
 */
package app.guide2;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

/**
 * Opens a channel's live-stream URL.
 */
public class LiveHelper {

    public static void openLive(Activity activity, String url) {
        activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
    }

    public static void open(Activity activity, String url) { openLive(activity, url); }
}
