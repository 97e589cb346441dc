/*
 * Starts an ACTION_VIEW on a Wikipedia search for a programme's title; open simply forwards to
 * openWikipedia.
 */
package app.guide2;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import com.dalleren.guidatv.entities.ProgrammaTV;

import java.util.Locale;

/**
 * Opens a Wikipedia search for the programme's title, in the device's language.
 */
public class WikipediaHelper {

    public static void openWikipedia(Activity activity, ProgrammaTV programma) {
        // The default locale's language picks the language subdomain, e.g. "de" picks the
        // German-language site. Uri.encode escapes spaces and symbols in the title so it stays one
        // query value.
        activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://" + Locale.getDefault().getLanguage()
                + ".wikipedia.org/w/index.php?search=" + Uri.encode(programma.getTitle()))));
    }

    public static void open(Activity activity, ProgrammaTV programma) { openWikipedia(activity, programma); }
}
