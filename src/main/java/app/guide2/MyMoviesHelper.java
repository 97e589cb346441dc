/*
 * Opens the URL returned by getMyMoviesUrl with an ACTION_VIEW intent; open makes the same call.
 */
package app.guide2;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import com.dalleren.guidatv.entities.ProgrammaTV;

/**
 * Opens the programme's MyMovies link.
 */
public class MyMoviesHelper {

    public static void openMyMovies(Activity activity, ProgrammaTV programma) {
        activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(programma.getMyMoviesUrl())));
    }

    public static void open(Activity activity, ProgrammaTV programma) { openMyMovies(activity, programma); }
}
