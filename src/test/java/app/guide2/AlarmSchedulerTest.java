/*
 * Tests AlarmScheduler, AlarmReceiver and BootReceiver together under Robolectric. Scheduling sets
 * an exact RTC_WAKEUP alarm ahead of the programme's start, writes the reminder list to the
 * private file "stateAlarm" and enables both receivers. The alarm's intent posts a notification,
 * boot reschedules from the saved file, and cancelling the last reminder disables both receivers.
 * Programmes are built relative to the current minute, so they stay in the future or the past
 * whenever the tests run.
 */
package app.guide2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.preference.PreferenceManager;

import com.dalleren.guidatv.NotificationActivity;
import com.dalleren.guidatv.biz.AlarmReceiver;
import com.dalleren.guidatv.biz.BootReceiver;
import com.dalleren.guidatv.entities.ProgrammaTV;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import app.data.AlarmList;
import stub.ScheduleServer;
import testsupport.Wait;

@RunWith(RobolectricTestRunner.class)
public class AlarmSchedulerTest {

    @BeforeClass
    public static void server() {
        // Static and run once, before the first test of the class.
        ScheduleServer.start();
    }

    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Wraps the alarm service so the tests can read the alarms that were set without any of them
     * firing.
     */
    private final ShadowAlarmManager alarms = shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE));

    /** A programme on channel 1 from now + startMin to now + endMin, whole minutes. */
    public static ProgrammaTV programme(String title, int startMin, int endMin) {
        ProgrammaTV p = new ProgrammaTV();
        // Always channel 1, the channel whose name and id the notification test expects.
        p.setIdCanale(1);
        p.setNome(title);
        p.setGenere("Film");
        p.setMacroGenere("Commedia");
        p.setDescrizione("");
        p.setLinkWeb("");
        p.setLinkMymovies("");
        p.setLinkImmagine("");
        // Both times have seconds cut off, so the "HH:mm" round trip in before is exact: a current
        // time of 20:17:43 with startMin 120 gives 22:17:00.
        Date start = at(startMin), end = at(endMin);
        // Formats in the default time zone, the same one before parses with.
        p.setData(new SimpleDateFormat("yyyy-MM-dd").format(start));
        p.setOra(new SimpleDateFormat("HH:mm").format(start));
        p.setDataFine(new SimpleDateFormat("yyyy-MM-dd").format(end));
        p.setOraFine(new SimpleDateFormat("HH:mm").format(end));
        return p;
    }

    private static Date at(int minutes) {
        Calendar c = Calendar.getInstance();
        // Seconds and millis are zeroed before the minutes are added; negative minutes give past
        // times.
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        c.add(Calendar.MINUTE, minutes);
        return c.getTime();
    }

    /** The programme's start less the given minutes, in millis. */
    private static long before(ProgrammaTV p, int minutes) throws Exception {
        // The long constant keeps the product in long: before(p, 10) is the start less 600,000 ms.
        return new SimpleDateFormat("yyyy-MM-dd HH:mm").parse(p.getData() + " " + p.getOra()).getTime() - minutes * 60000L;
    }

    private void setMinutesBefore(String value) {
        // commit writes synchronously, so the scheduler built next reads the new value.
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putString("pref_minuti_anticipo_notifica", value).commit();
    }

    private int state(Class<?> receiver) {
        // Returns the state the app itself set on the receiver, or the default state if it was
        // never changed.
        return context.getPackageManager().getComponentEnabledSetting(new ComponentName(context, receiver));
    }

    private AlarmList savedFile() throws Exception {
        // Reads back the Java-serialized AlarmList that the scheduler writes, which ties the tests
        // to that file format.
        try (ObjectInputStream in = new ObjectInputStream(context.openFileInput("stateAlarm"))) {
            return (AlarmList) in.readObject();
        }
    }

    @Test
    public void reminderInTwoHoursSetsExactAlarmBeforeStartAndIsKept() throws Exception {
        // With 10 minutes set, the alarm should fire 600,000 ms before the start.
        setMinutesBefore("10");
        ProgrammaTV p = programme("Film", 120, 240);

        assertTrue(new AlarmScheduler(context).schedule(p, true));

        ShadowAlarmManager.ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
        assertEquals(AlarmManager.RTC_WAKEUP, alarm.type);
        assertEquals(before(p, 10), alarm.triggerAtTime);
        assertEquals(AlarmReceiver.class.getName(), shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());
        // A fresh scheduler reads the reminder back, so the state persists beyond one instance.
        assertEquals("Film", new AlarmScheduler(context).getState().get(0).getNome());
        assertEquals(p.getKey(), savedFile().get(0).getKey());
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, state(AlarmReceiver.class));
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, state(BootReceiver.class));
    }

    @Test
    public void listKeepsEachProgrammeOnceDropsEndedOnesAndSortsByStart() {
        // The inserted order puts "Dopo" first, adds "Prima" twice as separately built but
        // identical programmes, and includes "Finito", which ended an hour ago.
        for (ProgrammaTV p : new ProgrammaTV[] {programme("Dopo", 300, 360), programme("Prima", 60, 120),
                programme("Prima", 60, 120), programme("Finito", -120, -60)}) {
            new AlarmScheduler(context).schedule(p, true);
        }

        List<String> titles = new ArrayList<>();
        for (ProgrammaTV p : new AlarmScheduler(context).getState()) titles.add(p.getNome());
        // One "Prima", then "Dopo": duplicates and ended programmes are gone, and the list is in
        // start order.
        assertEquals(Arrays.asList("Prima", "Dopo"), titles);
    }

    @Test
    public void alarmPostsReminderThatOpensNotificationActivity() {
        // Called first because the notification text includes the channel's name.
        Wait.channels();
        ProgrammaTV p = programme("Film", 120, 240);
        new AlarmScheduler(context).schedule(p, true);

        // Calls the receiver directly with the saved intent instead of waiting for the alarm to
        // fire.
        new AlarmReceiver().onReceive(context, shadowOf(alarms.getNextScheduledAlarm().operation).getSavedIntent());

        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // The notification is posted under the programme's id.
        Notification n = shadowOf(nm).getNotification(p.getId());
        assertEquals("TV_shows_reminder", n.getChannelId());
        // Checks both the id on the notification and that a channel with that id is registered.
        assertEquals("TV_shows_reminder", nm.getNotificationChannel(n.getChannelId()).getId());
        assertEquals("Film", n.extras.getString(Notification.EXTRA_TITLE));
        // The expected text is the channel name with its id in brackets, then the start and end
        // times formatted through CalendarRepository.formatTime.
        assertEquals("Rai 1 (1) | " + CalendarRepository.formatTime(p.getOra(), context) + " - "
                + CalendarRepository.formatTime(p.getOraFine(), context), n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        Intent open = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals(NotificationActivity.class.getName(), open.getComponent().getClassName());
        assertEquals(p.getKey(), ((ProgrammaTV) open.getParcelableExtra("programmaTV")).getKey());
        // The default passed here is true, so reading false proves that the extra was set.
        assertEquals(false, open.getBooleanExtra("normalExit", true));
    }

    @Test
    public void afterRebootAlarmsAreSetAgainAndExpiredDropped() throws Exception {
        // Writes the file in the same serialized format, with one ended programme and one future
        // programme.
        AlarmList list = new AlarmList();
        list.add(programme("Finito", -120, -60));
        ProgrammaTV p = programme("Film", 120, 240);
        list.add(p);
        try (ObjectOutputStream out = new ObjectOutputStream(context.openFileOutput("stateAlarm", Context.MODE_PRIVATE))) {
            out.writeObject(list);
        }

        new BootReceiver().onReceive(context, new Intent(Intent.ACTION_BOOT_COMPLETED));

        assertEquals(1, alarms.getScheduledAlarms().size());
        // No preference is set, so the default of 5 minutes applies.
        assertEquals(before(p, 5), alarms.getNextScheduledAlarm().triggerAtTime);
        // After boot, the file is rewritten without the ended programme.
        assertEquals(1, savedFile().size());
        assertEquals("Film", savedFile().get(0).getNome());
    }

    @Test
    public void cancellingTheLastReminderDisablesBothReceivers() {
        AlarmScheduler scheduler = new AlarmScheduler(context);
        scheduler.schedule(programme("Film", 120, 240), true);

        // Index 0 is the only reminder in the list.
        scheduler.cancelAlarm(0);

        assertNull(alarms.getNextScheduledAlarm());
        assertTrue(new AlarmScheduler(context).getState().isEmpty());
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, state(AlarmReceiver.class));
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, state(BootReceiver.class));
    }

    @Test
    public void badMinutesPreferenceFallsBackToFive() throws Exception {
        // A value that is not a number makes the scheduler fall back to 5 minutes.
        setMinutesBefore("dieci");
        ProgrammaTV p = programme("Film", 120, 240);

        new AlarmScheduler(context).schedule(p, true);

        assertEquals(before(p, 5), alarms.getNextScheduledAlarm().triggerAtTime);
    }
}
