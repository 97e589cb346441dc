/*
 * Builds an IMDb title URL or an IMDb search URL for a programme and opens it with ACTION_VIEW;
 * open makes the same call.
 */
package app.guide2;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import com.dalleren.guidatv.entities.ProgrammaTV;

/**
 * Opens the programme's IMDb page when its key is known, else an IMDb search for its title.
 */
public class ImdbHelper {

    public static void openImdb(Activity activity, ProgrammaTV programma) {
        String key = programma.getImdbKey();
        // A null or empty key falls back to the search, and the title is escaped so it stays one
        // query value.
        String url = key != null && !key.isEmpty() ? "https://www.imdb.com/title/" + key + "/"
                : "https://www.imdb.com/find?q=" + Uri.encode(programma.getTitle());
        activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
    }

    public static void open(Activity activity, ProgrammaTV programma) { openImdb(activity, programma); }
}
