/*
 * Every public method ends in log, which writes one info-level line under the RemoteLogger tag.
 */
package app.guide2;

import android.util.Log;

/**
 * Analytics events (screens, events, shares, outbound links, channels), written as log lines.
 * The track* names used by the info screen hand on to the log* ones.
 */
public class RemoteLogger {

    private static final String TAG = "RemoteLogger";

    private static void log(String kind, String id, String name) {
        // logScreen("home", "Home") writes "screen home: Home".
        Log.i(TAG, kind + " " + id + ": " + name);
    }

    public static void logScreen(String id, String name) {
        log("screen", id, name);
    }

    public static void logEvent(String id, String name) {
        log("event", id, name);
    }

    public static void logShare(String id, String name) {
        log("share", id, name);
    }

    public static void logLink(String id, String name) {
        log("link", id, name);
    }

    public static void logChannel(String name) {
        // The channel name serves as both the id and the name.
        log("channel", name, name);
    }

    public static void trackScreen(String id, String name) {
        logScreen(id, name);
    }

    /**
     * A click is logged with the kind "event".
     */
    public static void trackClick(String id, String name) {
        logEvent(id, name);
    }

    public static void trackShare(String id, String name) {
        logShare(id, name);
    }
}
