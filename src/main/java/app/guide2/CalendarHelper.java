/*
 * Builds an ACTION_INSERT intent on the calendar provider's events and starts it, adding the start
 * and end times when their strings parse.
 */
package app.guide2;

import android.app.Activity;
import android.content.Intent;
import android.provider.CalendarContract;

import com.dalleren.guidatv.entities.ProgrammaTV;

import java.text.ParseException;
import java.text.SimpleDateFormat;

/**
 * Opens the device calendar with a new event for the programme: title, description, start and end.
 */
public class CalendarHelper {

    public static void addToCalendar(Activity activity, ProgrammaTV programma) {
        // Expects a "yyyy-MM-dd" date and an "HH:mm" time joined by one space, read in the
        // device's default time zone.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm");
        Intent intent = new Intent(Intent.ACTION_INSERT, CalendarContract.Events.CONTENT_URI)
                .putExtra(CalendarContract.Events.TITLE, programma.getTitle())
                .putExtra(CalendarContract.Events.DESCRIPTION, programma.getDescription());
        try {
            // If the start parses but the end does not, the intent carries the start time alone.
            intent.putExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, sdf.parse(programma.getStartDate() + " " + programma.getStartTime()).getTime());
            intent.putExtra(CalendarContract.EXTRA_EVENT_END_TIME, sdf.parse(programma.getEndDate() + " " + programma.getEndTime()).getTime());
        } catch (ParseException e) {
            // unparsable times: the calendar proposes its own
        }
        activity.startActivity(intent);
    }
}
