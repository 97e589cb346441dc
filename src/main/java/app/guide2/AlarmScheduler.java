/*
 * Keeps a saved list of TV programmes to remind the user about, and sets an exact wake-up alarm
 * aimed at AlarmReceiver for each one. The constructor restores the list from the private file
 * "stateAlarm". schedule sets an alarm and, when asked, adds, sorts and saves the programme.
 * cancelAlarm and rescheduleAll also end with a save. Each save first drops programmes whose end
 * has passed; if nothing is left, it disables both AlarmReceiver and BootReceiver, and schedule
 * enables them again.
 */
package app.guide2;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import com.dalleren.guidatv.biz.AlarmReceiver;
import com.dalleren.guidatv.biz.BootReceiver;
import com.dalleren.guidatv.entities.ProgrammaTV;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.TimeZone;

import app.data.AlarmList;

public class AlarmScheduler {

    /**
     * Shared by every instance. isExpired and schedule reset its time zone to the device default
     * before parsing, so strings are read as local wall-clock time.
     */
    private static SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd HH:mm");
    private Context context;
    private AlarmManager alarmManager;
    private String logTag = "AlarmBiz";
    /**
     * Kept sorted by start time after each stored addition. It is null only briefly, while the
     * constructor handles a failed load.
     */
    private AlarmList programmes = null;
    private PendingIntent alarmIntent;

    public AlarmScheduler(Context context) {
        this.context = context;
        alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // loadState sets the field to null first. A missing, unreadable or incompatible state file
        // therefore leaves null, and the next step starts an empty list.
        loadState();
        if (programmes == null) {
            programmes = new AlarmList();
        }
    }

    /**
     * A programme counts as expired once the current time is strictly after its end, which is
     * dataFine plus oraFine read as yyyy-MM-dd HH:mm. For example, an end of 22:30 counts as
     * expired from just after 22:30:00.
     */
    public static boolean isExpired(ProgrammaTV programmaTV) {
        Calendar programmeEnd = Calendar.getInstance();
        DATE_FORMAT.setTimeZone(TimeZone.getDefault());
        try {
            programmeEnd.setTime(DATE_FORMAT.parse(programmaTV.getDataFine() + " " + programmaTV.getOraFine()));
        } catch (ParseException e) {
            // unparsable end: the current time is kept
        }
        Calendar currTime = Calendar.getInstance();
        return (currTime.after(programmeEnd));
    }

    /**
     * Returns true only when the file opened and deserialized. A missing file arrives as an
     * IOException and gives false, as does a stored class that cannot be resolved.
     */
    private boolean loadState() {
        programmes = null;
        FileInputStream fis = null;
        try {
            fis = context.openFileInput("stateAlarm");
            ObjectInputStream in = new ObjectInputStream(fis);
            try {
                programmes = (AlarmList) in.readObject();
            } catch (ClassNotFoundException e) {
                e.printStackTrace();
                in.close();
                fis.close();
                return false;
            }
            in.close();
            fis.close();
            return true;
        } catch (IOException e) {
            if (fis != null) try { fis.close(); } catch (IOException ignored) { }
            return false;
        }
    }

    /**
     * Returns true when the whole list was written. Pruning runs first, so expired entries never
     * reach disk. When the pruned list is empty, the receivers are disabled before the write, even
     * if the write then fails.
     */
    private boolean saveState() {

        removeExpired();

        if (programmes == null || programmes.size() == 0) {
            disableBootReceiver();
            disableAlarmReceiver();
        }

        FileOutputStream fos = null;
        try {
            fos = context.openFileOutput("stateAlarm", Context.MODE_PRIVATE);
            ObjectOutputStream out = new ObjectOutputStream(fos);
            out.writeObject(programmes);
            out.close();
            fos.close();
            return true;
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
            if (fos != null) try { fos.close(); } catch (IOException ignored) { }
        }
        return false;
    }

    public boolean addProgramme(ProgrammaTV programme) {

        // Duplicates are matched on channel id plus start date and start time, with the strings
        // compared ignoring case; end time and title are not checked. A duplicate leaves the list
        // unchanged and returns false.
        for (ProgrammaTV programma : programmes) {
            if ((programma.getIdCanale() == programme.getIdCanale()) && (programma.getData().equalsIgnoreCase(programme.getData()) && programma.getOra().equalsIgnoreCase(programme.getOra()))) {
                return false;
            }
        }
        programmes.add(programme);
        return true;
    }

    public void disableAlarmReceiver() {
        ComponentName receiver = new ComponentName(context, AlarmReceiver.class);
        PackageManager pm = context.getPackageManager();
        pm.setComponentEnabledSetting(receiver,
                                             PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
                                             PackageManager.DONT_KILL_APP);
    }

    public void disableBootReceiver() {
        ComponentName receiver = new ComponentName(context, BootReceiver.class);
        PackageManager pm = context.getPackageManager();
        pm.setComponentEnabledSetting(receiver,
                                             PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
                                             PackageManager.DONT_KILL_APP);
    }

    public void enableAlarmReceiver() {
        ComponentName receiver = new ComponentName(context, AlarmReceiver.class);
        PackageManager pm = context.getPackageManager();
        pm.setComponentEnabledSetting(receiver,
                                             PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
                                             PackageManager.DONT_KILL_APP);
    }

    public void enableBootReceiver() {
        ComponentName receiver = new ComponentName(context, BootReceiver.class);
        PackageManager pm = context.getPackageManager();
        pm.setComponentEnabledSetting(receiver,
                                             PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
                                             PackageManager.DONT_KILL_APP);
    }

    public AlarmList getState() {
        // Returns the scheduler's own list, pruned but not saved, so changes made through it reach
        // disk only at a later save.
        removeExpired();
        return programmes;
    }

    /**
     * schedule is called with false, so each live entry gets its alarm registered again under its
     * id and the list is left as it is. The closing save prunes the list and may disable the
     * receivers.
     */
    public void rescheduleAll() {

        for (ProgrammaTV programma : programmes) {
            if (!isExpired(programma)) {
                schedule(programma, false);
            }
        }
        saveState();
    }

    /**
     * n is a position in the sorted list. The PendingIntent is rebuilt with the same AlarmReceiver
     * target and the programme id as request code, which is what AlarmManager matches on. The
     * alarm set by schedule is therefore found even though the extras differ.
     */
    public void cancelAlarm(int n) {
        Intent myIntent = new Intent(context, AlarmReceiver.class);
        int notifID = programmes.get(n).getId();
        PendingIntent pMyIntent = PendingIntent.getBroadcast(context, notifID, myIntent, PendingIntent.FLAG_CANCEL_CURRENT);
        try {
            alarmManager.cancel(pMyIntent);
        } catch (Exception e) {
            Log.e(logTag, "AlarmManager update was not canceled. " + e.toString());
        }
        programmes.remove(n);
        saveState();
    }

    public void removeExpired() {
        Iterator<ProgrammaTV> iter = programmes.iterator();
        while (iter.hasNext()) {
            ProgrammaTV programma = iter.next();
            if (isExpired(programma)) {
                iter.remove();
            }
        }
    }

    /**
     * Always returns true. The request code is the programme id, so scheduling the same id again
     * with FLAG_UPDATE_CURRENT replaces that alarm and its extras instead of adding a second one.
     */
    public boolean schedule(ProgrammaTV programma, boolean addToLocalList) {

        enableAlarmReceiver();
        enableBootReceiver();

            // create a new intent carrying the programme
            Intent intent = new Intent(context, AlarmReceiver.class);
            Bundle bundle = new Bundle();

            bundle.putParcelable("programmaTV", programma);
            intent.putExtra("programmaTV", bundle);
            // create a pending intent
            alarmIntent = PendingIntent.getBroadcast(context,
                                                            programma.getId(),
                                                            intent,
                                                            PendingIntent.FLAG_UPDATE_CURRENT);

            final Calendar alarmTime = Calendar.getInstance();
            DATE_FORMAT.setTimeZone(TimeZone.getDefault());
            try {
                alarmTime.setTime(DATE_FORMAT.parse(programma.getData() + " " + programma.getOra()));
            } catch (ParseException e) {
                // unparsable start: the current time is kept
            }

            // The alarm fires shift minutes before the start. A start of 21:00 with a preference
            // of "10" gives 20:50. A missing or non-numeric preference falls back to 5, giving
            // 20:55.
            int shift = 5;
            try {
                shift = Integer.parseInt(ReminderPrefs.getReminderMinutes());
            } catch (Exception e) {
                shift = 5;
            }
            alarmTime.add(Calendar.MINUTE, -shift);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                alarmManager.setExact(AlarmManager.RTC_WAKEUP, alarmTime.getTimeInMillis(), alarmIntent);
            } else {
                alarmManager.set(AlarmManager.RTC_WAKEUP, alarmTime.getTimeInMillis(), alarmIntent);
            }

            // The alarm above has already been set at this point. Whether the programme is stored
            // depends only on the flag and on the programme not having ended. A duplicate is not
            // added again, but the list is still sorted and saved.
            if (addToLocalList && !isExpired(programma)) {
                addProgramme(programma);
                sortPrograms();
                saveState();
            }
        return true;
    }

    /**
     * Sorts by start date and time, earliest first, using a new formatter in the default zone for
     * each comparison. A pair where either side fails to parse compares as equal.
     */
    public void sortPrograms() {
        Collections.sort(programmes, new Comparator<ProgrammaTV>() {
            @Override
            public int compare(ProgrammaTV programma1, ProgrammaTV programma2) {
                int dateComparation = 0;
                Calendar cal1 = Calendar.getInstance();
                Calendar cal2 = Calendar.getInstance();
                SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm");
                try {
                    cal1.setTime(format.parse(programma1.getData() + " " + programma1.getOra()));
                    cal2.setTime(format.parse(programma2.getData() + " " + programma2.getOra()));
                    dateComparation = cal1.compareTo(cal2);
                } catch (ParseException e) {
                    Log.e("AlarmBiz", e.getMessage());
                }
                return dateComparation;
            }
        });

    }
}
