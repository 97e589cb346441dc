package com.dalleren.guidatv.epg;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.GregorianCalendar;
import java.util.List;

import epgcore.EpgAdapter;
import epgcore.EpgClickListener;
import epgmodel.ChannelItem;
import epgmodel.ProgramItem;

/** The grid laid out at a fixed size, fed two channels, tapped where the boxes and channels are drawn. */
@RunWith(RobolectricTestRunner.class)
public class EPGTest {

    private static final long MIN = 60000L;
    private final long t0 = new GregorianCalendar(2026, 11, 15, 20, 0).getTimeInMillis();
    private final List<ChannelItem> channels = Arrays.asList(new ChannelItem(5, "Uno"), new ChannelItem(7, "Due"));
    private final List<List<ProgramItem>> programs = Arrays.asList(
            Arrays.asList(new ProgramItem(t0, t0 + 60 * MIN, "A", "5_202612152000"),
                    new ProgramItem(t0 + 90 * MIN, t0 + 120 * MIN, "B", "5_202612152130")),
            Arrays.asList(new ProgramItem(t0 + 15 * MIN, t0 + 45 * MIN, "C", "7_202612152015"),
                    new ProgramItem(t0 + 60 * MIN, t0 + 240 * MIN, "D", "7_202612152100")));
    private final List<String> calls = new ArrayList<>();
    private EPG epg;
    private float dp;

    @Before
    public void setUp() {
        epg = new EPG(RuntimeEnvironment.getApplication());
        dp = epg.getResources().getDisplayMetrics().density;
        int width = Math.round(800 * dp), height = Math.round(600 * dp);
        epg.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        epg.layout(0, 0, width, height);
        epg.setEPGClickListener(new EpgClickListener() {
            public void onScrollEnd() {
                calls.add("end");
            }

            public void onChannelClick(int position, ChannelItem channel) {
                calls.add("channel " + position + " " + channel.getId());
            }

            public void onProgramClick(int channelPosition, int programPosition, ProgramItem program) {
                calls.add("program " + channelPosition + " " + programPosition + " " + program.getKey());
            }
        });
        epg.setAdapter(new EpgAdapter() {
            public int getChannelCount() {
                return channels.size();
            }

            public ChannelItem getChannel(int position) {
                return channels.get(position);
            }

            public List<ProgramItem> getPrograms(int channelPosition) {
                return programs.get(channelPosition);
            }
        });
    }

    /** Taps at minute m of the time axis (from 20:00) in row r; m < 0 taps the channel column. */
    private String tap(float minute, int row) {
        float x = minute < 0 ? EPG.CHANNEL_WIDTH_DP * dp / 2 : (EPG.CHANNEL_WIDTH_DP + minute * EPG.MINUTE_DP) * dp;
        float y = (EPG.TIME_BAR_DP + (row + 0.5f) * EPG.ROW_HEIGHT_DP) * dp;
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1)); // no double tap
        long down = SystemClock.uptimeMillis();
        calls.clear();
        epg.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        epg.dispatchTouchEvent(MotionEvent.obtain(down, down + 50, MotionEvent.ACTION_UP, x, y, 0));
        return calls.isEmpty() ? "nothing" : calls.get(0);
    }

    /** Drags row 0 to the left by the given minutes of the axis. */
    private void drag(float minutes) {
        float x = 700 * dp, y = (EPG.TIME_BAR_DP + EPG.ROW_HEIGHT_DP / 2) * dp, dx = minutes * EPG.MINUTE_DP * dp;
        long t = SystemClock.uptimeMillis();
        epg.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        epg.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, x - dx / 2, y, 0));
        epg.dispatchTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_MOVE, x - dx, y, 0));
        epg.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x - dx, y, 0));
    }

    @Test
    public void channelAndBoxesAreHitFromStartToEndAndGapsDoNothing() {
        assertEquals("channel 1 7", tap(-1, 1));
        assertEquals("program 0 0 5_202612152000", tap(0.5f, 0));
        assertEquals("nothing", tap(60.5f, 0));
        assertEquals("program 0 1 5_202612152130", tap(90.5f, 0));
        assertEquals("program 0 1 5_202612152130", tap(119.5f, 0));
        assertEquals("nothing", tap(14.5f, 1));
        assertEquals("program 1 0 7_202612152015", tap(30, 1));
        assertEquals("nothing", tap(45.5f, 1));
        assertEquals("nothing", tap(30, 2));
    }

    @Test
    public void dragScrollsUnlessDisabledAndFlingEndsWithOnScrollEnd() {
        epg.setScrollEnabled(false);
        drag(60);
        assertEquals("program 0 0 5_202612152000", tap(30.5f, 0));
        epg.setScrollEnabled(true);
        drag(60);
        assertEquals("program 0 1 5_202612152130", tap(30.5f, 0));
        calls.clear();
        drag(5);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        epg.computeScroll();
        assertEquals(Arrays.asList("end"), calls);
    }
}
