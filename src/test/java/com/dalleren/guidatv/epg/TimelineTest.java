package com.dalleren.guidatv.epg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;

import com.dalleren.guidatv.CanalePalinsestoActivity;
import com.dalleren.guidatv.entities.Canale;
import com.dalleren.guidatv.no.R;
import com.dalleren.guidatv.ui.programmadettaglio.ProgrammaDettaglioActivity2;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import app.guide.TimelineFragment;
import app.guide2.ChannelRepository;
import app.guide2.ProgrammeListLoader;
import epgcore.EpgAdapter;
import epgmodel.ProgramItem;
import stub.ScheduleServer;
import testsupport.Wait;

/** TimelineFragment on the stub's data: today's grid of a group, a tap on a box and on a channel. */
@RunWith(RobolectricTestRunner.class)
public class TimelineTest {

    @BeforeClass
    public static void startServer() throws Exception {
        ScheduleServer.start();
    }

    private static void tap(EPG epg, float x, float y) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        long t = SystemClock.uptimeMillis();
        epg.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        epg.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
    }

    @Test
    public void groupDayShownAndTapsOpenDetailAndSchedule() throws Exception {
        ChannelRepository channels = Wait.channels();
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        TimelineFragment fragment = TimelineFragment.newInstance("altri", new SimpleDateFormat("yyyy-MM-dd").format(new Date()));
        activity.getFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
        Field field = TimelineFragment.class.getDeclaredField("epgAdapter");
        field.setAccessible(true);
        EpgAdapter adapter = (EpgAdapter) field.get(fragment);
        Wait.until(() -> adapter.getChannelCount() > 0);

        // Every visible channel of the group, each with its programmes in time order
        List<Integer> expected = new ArrayList<>(), shown = new ArrayList<>();
        for (Canale c : channels.getChannels("altri")) expected.add(c.getId());
        int firstRow = 0;
        for (int r = 0; r < adapter.getChannelCount(); r++) {
            shown.add(adapter.getChannel(r).getId());
            List<ProgramItem> row = adapter.getPrograms(r);
            assertFalse(row.isEmpty());
            for (int i = 1; i < row.size(); i++) assertTrue(row.get(i - 1).getEndMillis() <= row.get(i).getStartMillis());
            if (row.get(0).getStartMillis() < adapter.getPrograms(firstRow).get(0).getStartMillis()) firstRow = r;
        }
        assertEquals(expected, shown);

        // The earliest box starts within the first hour of the axis
        ProgramItem first = adapter.getPrograms(firstRow).get(0);
        Calendar axis = Calendar.getInstance();
        axis.setTimeInMillis(first.getStartMillis());
        float minutes = axis.get(Calendar.MINUTE) + 1;
        EPG epg = activity.findViewById(R.id.epg);
        float dp = epg.getResources().getDisplayMetrics().density;
        float y = (EPG.TIME_BAR_DP + (firstRow + 0.5f) * EPG.ROW_HEIGHT_DP) * dp;
        tap(epg, (EPG.CHANNEL_WIDTH_DP + minutes * EPG.MINUTE_DP) * dp, y);
        Wait.until(() -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent detail = shadowOf(activity).getNextStartedActivity();
        assertEquals(ProgrammaDettaglioActivity2.class.getName(), detail.getComponent().getClassName());
        assertEquals(first.getKey(), ProgrammeListLoader.getProgrammeList().get(detail.getIntExtra("position", -1)).getKey());

        tap(epg, EPG.CHANNEL_WIDTH_DP / 2 * dp, y);
        Intent schedule = shadowOf(activity).getNextStartedActivity();
        assertEquals(CanalePalinsestoActivity.class.getName(), schedule.getComponent().getClassName());
        assertEquals(adapter.getChannel(firstRow).getId(), schedule.getIntExtra("idCanale", 0));
    }
}
