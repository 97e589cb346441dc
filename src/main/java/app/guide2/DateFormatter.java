/*
 * Turns dates into screen labels and checks whether a programme is airing now. The two day-label
 * methods cut the current time to local midnight by formatting and re-parsing it as "dd/MM/yyyy",
 * count whole calendar days to the target date, and pick today, tomorrow or a weekday name from
 * app resources. getProgress measures minutes elapsed inside a start/end window. isOnAir and
 * findCurrentIndex parse programme date and time strings as "yyyy-MM-dd HH:mm" and test the
 * current minute against them, counting both ends as inside. All methods are static and keep no
 * state, but the label methods need the AppController instance for resources.
 */
package app.guide2;

import android.text.format.DateUtils;

import com.dalleren.guidatv.AppController;
import com.dalleren.guidatv.entities.ListaProgrammiTV;
import com.dalleren.guidatv.entities.ProgrammaTV;
import com.dalleren.guidatv.no.R;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

import app.model.ProgressInfo;

public class DateFormatter {

    /**
     * Formats a date as a day label: today, tomorrow or the weekday name, followed by "dd/MM"
     */
    public static String formatDayLabel(Date giorno) {
        // The array is indexed by DAY_OF_WEEK - 1, which runs from 0 to 6, so it needs seven
        // entries with Sunday at index 0.
        String[] giorniSett = AppController.getInstance().getResources().getStringArray(R.array.giorniSett);
        String labelGiorno = "";

        Calendar c = Calendar.getInstance();
        DateFormat dateFormat = new SimpleDateFormat("dd/MM/yyyy");
        Date oggi = null;
        try {
            // The format/parse round trip drops the time of day, so oggi is local midnight today
            // and every day count below starts from midnight.
            oggi = dateFormat.parse(dateFormat.format(c.getTime()));
        } catch (ParseException e) {
            e.printStackTrace();
        }

        long millis = giorno.getTime() - oggi.getTime();
        // Whole calendar days, rounded down on local time, so a daylight-saving change moves no
        // day. Midnight tomorrow and tomorrow at 10:00 give 1; yesterday at 10:00 gives -1, and
        // past dates fall to the weekday branch.
        TimeZone tz = TimeZone.getDefault();
        int diff = (int) Math.floor((millis + tz.getOffset(giorno.getTime()) - tz.getOffset(oggi.getTime())) / (24 * 60 * 60 * 1000.0));

        DateFormat df = new SimpleDateFormat("dd/MM");
        String dateMonth = df.format(giorno);

        switch (diff) {
            case 0:
                labelGiorno = AppController.getInstance().getString(R.string.oggi) + " " + dateMonth;
                break;
            case 1:
                labelGiorno = AppController.getInstance().getString(R.string.domani) + " " + dateMonth;
                break;
            default:
                c.setTime(giorno);
                // Calendar.DAY_OF_WEEK runs from 1 (Sunday) to 7 (Saturday), so a Saturday reads
                // index 6.
                labelGiorno = giorniSett[(c.get(Calendar.DAY_OF_WEEK) - 1)] + " " + dateMonth;
                break;
        }
        return labelGiorno;
    }

    /**
     * Formats a date as today or tomorrow, otherwise as the weekday name followed by "dd/MM"
     */
    public static String formatDayName(Date giorno) {
        String[] giorniSett = AppController.getInstance().getResources().getStringArray(R.array.giorniSett);
        String nomeGiorno = "";

        Calendar c = Calendar.getInstance();
        DateFormat dateFormat = new SimpleDateFormat("dd/MM/yyyy");
        Date oggi = null;
        try {
            oggi = dateFormat.parse(dateFormat.format(c.getTime()));
        } catch (ParseException e) {
            e.printStackTrace();
        }

        long millis = giorno.getTime() - oggi.getTime();
        TimeZone tz = TimeZone.getDefault();
        int diff = (int) Math.floor((millis + tz.getOffset(giorno.getTime()) - tz.getOffset(oggi.getTime())) / (24 * 60 * 60 * 1000.0));

        // Unlike formatDayLabel, today and tomorrow get no date suffix. For example, a date two
        // days ahead at 00:00 gives 48 hours, which is 2.0 days and so 2, and it takes the weekday
        // branch with "dd/MM" added.
        switch (diff) {
            case 0:
                nomeGiorno = AppController.getInstance().getString(R.string.oggi);
                break;
            case 1:
                nomeGiorno = AppController.getInstance().getString(R.string.domani);
                break;
            default:
                DateFormat df = new SimpleDateFormat("dd/MM");
                String dateMonth = df.format(giorno);
                c.setTime(giorno);
                nomeGiorno = giorniSett[(c.get(Calendar.DAY_OF_WEEK) - 1)] + " " + dateMonth;
                break;
        }
        return nomeGiorno;
    }

    public static ProgressInfo getProgress(Date oraInizio, Date oraFine, Date now) throws ParseException {
        ProgressInfo progressInfo = null;

        // Parsing a time-only "HH:mm" string gives that time on 1 January 1970 in local time, so a
        // null now only lines up with start and end dates that were built the same way.
        if (now == null) {
            Calendar c = Calendar.getInstance();
            SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm");
            now = timeFormat.parse(timeFormat.format(c.getTime()));
        }

        // Integer division truncates to whole minutes. For example, 20:00 to 21:30 gives 90, and a
        // now of 20:45 gives 45 minutes passed.
        long maxMinutes = (oraFine.getTime() - oraInizio.getTime()) / DateUtils.MINUTE_IN_MILLIS;
        long timePassedMinutes = (now.getTime() - oraInizio.getTime()) / DateUtils.MINUTE_IN_MILLIS;

        // Both ends are inclusive, so progress 0 and progress equal to max are accepted. A now
        // outside the window returns null, not an empty ProgressInfo.
        if (!(timePassedMinutes < 0) && !(timePassedMinutes > maxMinutes)) {
            progressInfo = new ProgressInfo();
            progressInfo.setMax((int) maxMinutes);
            progressInfo.setProgress((int) timePassedMinutes);
        }

        return progressInfo;
    }

    public static boolean isOnAir(ProgrammaTV programma) {
        boolean isOnAir = false;
        Calendar c = Calendar.getInstance();
        DateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm");

        try {
            // The current time is cut to the minute so that it can equal a start or end time
            // exactly, since those carry no seconds.
            Date oraAttuale = df.parse(df.format(c.getTime()));
            Date inizioProgrammaTV = df.parse(programma.getData() + " " + programma.getOra());
            Date fineProgrammaTV = df.parse(programma.getDataFine() + " " + programma.getOraFine());

            // The window is closed at both ends: exactly at the start or the end minute still
            // counts as on air. Any parse failure falls through with false.
            if ((oraAttuale.after(inizioProgrammaTV) &&
                    oraAttuale.before((fineProgrammaTV))) ||
                    oraAttuale.equals(inizioProgrammaTV) ||
                    oraAttuale.equals(fineProgrammaTV)) {
                isOnAir = true;
            }
        } catch (ParseException e) {
        }
        return isOnAir;
    }

    /**
     * Returns the first programme whose window contains the current minute. It returns 0 for a
     * null or empty list, when nothing matches, and when any entry fails to parse, which stops the
     * scan, so 0 does not by itself mean the first programme is on air.
     */
    public static int findCurrentIndex(ListaProgrammiTV programmi) {
        if (programmi == null) return 0;
        if (programmi.size() == 0) return 0;

        Calendar c = Calendar.getInstance();
        DateFormat dateFormatNew = new SimpleDateFormat("yyyy-MM-dd HH:mm");

        try {
            Date oraAttuale = dateFormatNew.parse(dateFormatNew.format(c.getTime()));

            for (int i = 0; i < programmi.size(); i++) {
                Date inizioProgrammaTV = dateFormatNew.parse(programmi.get(i).getData() + " " + programmi.get(i).getOra());
                Date fineProgrammaTV = dateFormatNew.parse(programmi.get(i).getDataFine() + " " + programmi.get(i).getOraFine());

                if ((oraAttuale.after(inizioProgrammaTV) &&
                        oraAttuale.before((fineProgrammaTV))) ||
                        oraAttuale.equals(inizioProgrammaTV) ||
                        oraAttuale.equals(fineProgrammaTV)) {
                    return i;
                }
            }
        } catch (ParseException e) {
        }

        return 0;
    }
}
