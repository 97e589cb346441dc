/*
 * Starts an ACTION_VIEW intent on a web search URL built from the programme's title.
 */
package app.guide2;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import com.dalleren.guidatv.entities.ProgrammaTV;

/**
 * Opens a web search for the programme's title (the Kotlin detail page imports it as GoogleHelper).
 */
public class GoogleSearchHelper {

    public static void search(Activity activity, ProgrammaTV programma) {
        activity.startActivity(new Intent(Intent.ACTION_VIEW,
                Uri.parse("https://www.google.com/search?q=" + Uri.encode(programma.getTitle()))));
    }
}
