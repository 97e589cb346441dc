/*
 * Robolectric tests for the reminder list fragment and the reminder screen, against the stub
 * schedule server. Reminders are created with AlarmScheduler, and show() attaches a fresh fragment
 * each time so it reads the current reminder state. touch() drives gestures on the list, using the
 * downTime field so every event of one gesture shares the same down time.
 */
package com.dalleren.guidatv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.Parcelable;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.dalleren.guidatv.entities.ProgrammaTV;
import com.dalleren.guidatv.no.R;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

import app.guide.NotificationsFragment;
import app.guide2.AlarmScheduler;
import app.guide2.AlarmSchedulerTest;
import stub.ScheduleServer;
import testsupport.Wait;

@RunWith(RobolectricTestRunner.class)
public class ReminderScreensTest {

    @BeforeClass
    public static void server() {
        ScheduleServer.start();
    }

    /**
     * Each call adds a new fragment over the host's content with commitNow, then idles 100 ms so
     * it can load and lay out; it returns the new fragment's view.
     */
    private static View show(Activity host) {
        NotificationsFragment fragment = NotificationsFragment.newInstance();
        host.getFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        return fragment.getView();
    }

    /**
     * Down time of the gesture in progress, set on ACTION_DOWN and reused by later MOVE and UP
     * events so the list sees one gesture.
     */
    private long downTime;

    private void touch(View v, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        if (action == MotionEvent.ACTION_DOWN) downTime = now;
        v.dispatchTouchEvent(MotionEvent.obtain(downTime, now, action, x, y, 0));
        // A 20 ms idle after each event keeps a quick down-up pair short enough to count as a tap.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
    }

    @Test
    public void listShowsOpensAndCancelsReminders() {
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        // With no reminders scheduled, the empty-state view is shown.
        assertEquals(View.VISIBLE, show(host).findViewById(R.id.no_notifiche).getVisibility());

        ProgrammaTV p = AlarmSchedulerTest.programme("Film", 120, 240);
        new AlarmScheduler(host).schedule(p, true);
        View screen = show(host);
        assertEquals(View.GONE, screen.findViewById(R.id.no_notifiche).getVisibility());
        RecyclerView list = screen.findViewById(R.id.my_recycler_view);
        View row = list.getChildAt(0);
        assertEquals("Film", ((TextView) row.findViewById(R.id.titolo)).getText().toString());
        // The middle of the first row, used as the y for every gesture below.
        float y = row.getY() + row.getHeight() / 2f;

        // A quick down and up is a tap, which opens the reminder screen for that row.
        touch(list, MotionEvent.ACTION_DOWN, 20, y);
        touch(list, MotionEvent.ACTION_UP, 20, y);
        Intent opened = shadowOf(host).getNextStartedActivity();
        assertEquals(NotificationActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals(p.getKey(), ((ProgrammaTV) opened.getParcelableExtra("programmaTV")).getKey());
        // Opened from the list, the screen is told it was a normal exit.
        assertTrue(opened.getBooleanExtra("normalExit", false));

        touch(list, MotionEvent.ACTION_DOWN, 20, y);
        // Holding for a second before release makes a long press, which only shows the toast
        // telling to swipe right.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        touch(list, MotionEvent.ACTION_UP, 20, y);
        assertEquals(host.getString(R.string.swipe_dx_notifica), ShadowToast.getTextOfLatestToast());

        touch(list, MotionEvent.ACTION_DOWN, 20, y);
        // Moving in 40 px steps across the full width makes a swipe right; the 2 s idle lets
        // removal finish before the alarm and scheduler state are checked.
        for (int x = 40; x <= list.getWidth(); x += 40) touch(list, MotionEvent.ACTION_MOVE, x, y);
        touch(list, MotionEvent.ACTION_UP, list.getWidth(), y);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(0, list.getAdapter().getItemCount());
        assertNull(shadowOf((AlarmManager) host.getSystemService(Context.ALARM_SERVICE)).peekNextScheduledAlarm());
        assertTrue(new AlarmScheduler(host).getState().isEmpty());
    }

    @Test
    public void reminderScreenShowsProgrammeAndBackFollowsNormalExit() {
        Wait.channels();
        ProgrammaTV p = AlarmSchedulerTest.programme("Film", 120, 240);
        // Both values are tried: without normal exit, Back must start MainActivity; with it, Back
        // only finishes.
        for (boolean normalExit : new boolean[]{false, true}) {
            Intent intent = new Intent(RuntimeEnvironment.getApplication(), NotificationActivity.class)
                    .putExtra("programmaTV", (Parcelable) p).putExtra("normalExit", normalExit);
            NotificationActivity activity = Robolectric.buildActivity(NotificationActivity.class, intent).setup().get();
            // The title view appears asynchronously, so it is polled for.
            Wait.until(() -> activity.findViewById(R.id.titolo) != null);
            assertEquals("Film", ((TextView) activity.findViewById(R.id.titolo)).getText().toString());

            activity.onBackPressed();
            assertTrue(activity.isFinishing());
            Intent next = shadowOf(activity).getNextStartedActivity();
            assertEquals(normalExit, next == null);
            if (!normalExit) assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        }
    }
}
