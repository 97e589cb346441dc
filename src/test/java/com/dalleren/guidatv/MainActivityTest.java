/*
 * Opens MainActivity on the schedule server's data and drives its screens the way a user would.
 * start picks a channel group in the spinner, open clicks a drawer entry, page shows one pager
 * position and returns its fragment's view, and loaded waits until a list has rows. Each step
 * idles the main looper so selections, clicks and fragment transactions take effect before the
 * assertions. Tests that change shared state, such as the server, a request-queue listener,
 * remote-config defaults or preferences, put it back in finally.
 */
package com.dalleren.guidatv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Fragment;
import android.app.SearchManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.view.menu.MenuBuilder;
import androidx.appcompat.widget.SearchView;
import androidx.viewpager.widget.ViewPager;

import com.android.volley.RequestQueue;
import com.dalleren.guidatv.entities.Canale;
import com.dalleren.guidatv.entities.ListaProgrammiTV;
import com.dalleren.guidatv.entities.ProgrammaTV;
import com.dalleren.guidatv.no.R;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.atomic.AtomicInteger;

import ads.StandInAdView;
import app.guide.CategoryProgramsFragment;
import app.guide.RequestManager;
import app.guide2.CalendarRepository;
import app.guide2.ChannelRepository;
import app.guide2.DateFormatter;
import app.guide2.ScheduleLoader;
import config.AppConfig;
import stub.ScheduleServer;
import testsupport.Wait;

/** The jobs of the start screen, from MainActivity, on the stub server's data. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @BeforeClass
    public static void server() {
        ScheduleServer.start();
    }

    /**
     * Waits for the channels before building the activity; the spinner's adapter is set later, so
     * the selection waits for it, and the group must be one of its entries.
     */
    private static MainActivity start(String group) {
        Wait.channels();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        Spinner groups = activity.findViewById(R.id.group_spinner);
        Wait.until(() -> groups.getAdapter() != null);
        groups.setSelection(((ArrayAdapter<String>) groups.getAdapter()).getPosition(group));
        // Idling runs the selection callback, so the screen reflects the chosen group before the
        // test goes on.
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    private static void open(MainActivity activity, int entry) {
        ((ListView) activity.findViewById(R.id.left_drawer)).performItemClick(null, entry, entry);
        // Lets the work posted by the click run before returning.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The view of a pager's page, once the pager shows it. */
    private static View page(View pager, int position) {
        ((ViewPager) pager).setCurrentItem(position);
        shadowOf(Looper.getMainLooper()).idle();
        // instantiateItem hands back the fragment for that position, and its view is the page.
        return ((Fragment) ((ViewPager) pager).getAdapter().instantiateItem((ViewPager) pager, position)).getView();
    }

    private static ListView loaded(View view) {
        ListView list = view.findViewById(R.id.listview);
        // A non-empty adapter means the job's answer has arrived and is shown.
        Wait.until(() -> list.getAdapter() != null && list.getCount() > 0);
        return list;
    }

    private static ProgrammaTV row(ListView list, int position) {
        return (ProgrammaTV) list.getItemAtPosition(position);
    }

    private static String groupOf(ProgrammaTV p) {
        // The group of the programme's channel, looked up in the channel singleton.
        return ChannelRepository.getInstance(RuntimeEnvironment.getApplication()).getChannel(p.getIdCanale()).getGruppo();
    }

    /** Whether the programme is on air at "yyyy-MM-dd HH:mm", one ending then included (as the lists take it). */
    private static boolean onAirAt(ProgrammaTV p, String time) {
        // Both ends count. A programme from 20:00 to 20:40 on day D is on air at "D 20:40" because
        // the end string compares equal; the space keeps date and time apart the same way on both
        // sides.
        return (p.getDataInizio() + " " + p.getOraInizio()).compareTo(time) <= 0 && (p.getDataFine() + " " + p.getOraFine()).compareTo(time) >= 0;
    }

    @Test
    public void eachDrawerEntryOpensItsScreenForTheChosenGroup() {
        // each screen gets its answers before the next opens (the requests in flight are counted)
        AtomicInteger pending = new AtomicInteger();
        // Volley reports each request's events: queued adds one, finished takes one off and other
        // events change nothing, so pending is the number still in flight.
        RequestQueue.RequestEventListener count = (r, e) -> pending.addAndGet(e == RequestQueue.RequestEvent.REQUEST_QUEUED ? 1
                : e == RequestQueue.RequestEvent.REQUEST_FINISHED ? -1 : 0);
        // The app's single request queue, so every screen's requests are counted.
        RequestQueue queue = RequestManager.getInstance(RuntimeEnvironment.getApplication()).getRequestQueue();
        queue.addRequestEventListener(count);
        // Each entry's expected description: "hidden " when the container is not shown, then the
        // fragment's simple name with its arguments, then the channel pager's adapter class when
        // that pager is shown.
        String[] screens = {"InOndaFragment{gruppoCanali=sky}", "DayProgramsFragment{fonteDati=1, gruppoCanali=sky}",
                "DayProgramsFragment{fonteDati=2, gruppoCanali=sky}", "CategoryProgramsFragment{gruppoCanali=sky, parTipologia=f}",
                "CategoryProgramsFragment{gruppoCanali=sky, parTipologia=s}", "CategoryProgramsFragment{gruppoCanali=sky, parTipologia=c}",
                "TimelineFragment{giorno=" + LocalDate.now() + ", gruppoCanali=sky}", "hidden ChannelPagerAdapter",
                "FavouritesFragment{}", "NotificationsFragment{}"};
        try {
            MainActivity activity = start("sky");
            for (int entry = 0; entry < screens.length; entry++) {
                // Waiting until nothing is in flight keeps one screen's late answers from landing
                // on the next.
                Wait.until(() -> pending.get() == 0);
                open(activity, entry);
                Fragment f = activity.getFragmentManager().findFragmentById(R.id.container);
                Bundle given = f == null || f.getArguments() == null ? new Bundle() : f.getArguments();
                // A TreeMap sorts the argument keys so the printed form is stable.
                Map<String, Object> args = new TreeMap<>();
                for (String k : given.keySet()) args.put(k, given.get(k));
                ViewPager channels = activity.findViewById(R.id.channel_pager);
                assertEquals(screens[entry], (activity.findViewById(R.id.container).isShown() ? "" : "hidden ")
                        + (f == null ? "" : f.getClass().getSimpleName() + args)
                        + (channels.isShown() ? channels.getAdapter().getClass().getSimpleName() : ""));
            }
            // The last screen's requests also finish before the listener is removed.
            Wait.until(() -> pending.get() == 0);
        } finally {
            // The queue is a singleton, so the counting listener must not outlive the test.
            queue.removeRequestEventListener(count);
        }
    }

    @Test
    public void onAirAndNextOfTheChosenGroupOpenTheDetail() {
        MainActivity activity = start("mediaset");
        open(activity, 0);
        // Page 0 lists what is on air and page 1 what comes next, with three rows each for this
        // group.
        ListView onAir = loaded(page(activity.findViewById(R.id.pager), 0));
        ListView next = loaded(page(activity.findViewById(R.id.pager), 1));
        assertEquals(3, onAir.getCount());
        assertEquals(3, next.getCount());
        View view = onAir.getAdapter().getView(0, null, onAir);
        assertEquals(row(onAir, 0).getNome(), ((TextView) view.findViewById(R.id.titolo)).getText().toString());
        // The time cell shows the start time through CalendarRepository.formatTime.
        assertEquals(CalendarRepository.formatTime(row(onAir, 0).getOraInizio(), activity), ((TextView) view.findViewById(R.id.ora)).getText().toString());
        // Only on-air rows show a progress bar; the rows of the next page hide it.
        assertEquals(View.VISIBLE, view.findViewById(R.id.progressBar).getVisibility());
        assertEquals(View.GONE, next.getAdapter().getView(0, null, next).findViewById(R.id.progressBar).getVisibility());

        // A click on row 1 passes position 1 and the whole list, whose item 1 is the clicked
        // programme.
        onAir.performItemClick(null, 1, 1);
        Intent detail = shadowOf(activity).getNextStartedActivity();
        assertEquals(1, detail.getIntExtra("position", -1));
        assertEquals(row(onAir, 1).getKey(), ((ListaProgrammiTV) detail.getParcelableExtra("objProgrammi")).get(1).getKey());
    }

    @Test
    public void anotherGroupOnAirShowsItsRows() {
        MainActivity activity = start("rai");
        open(activity, 0);
        loaded(page(activity.findViewById(R.id.pager), 0));
        Spinner groups = activity.findViewById(R.id.group_spinner);
        // Changing the group while the on-air screen is open rebuilds it for the new group without
        // going through the drawer again.
        groups.setSelection(((ArrayAdapter<String>) groups.getAdapter()).getPosition("mediaset"));
        shadowOf(Looper.getMainLooper()).idle();
        // the new pager shows the new group's rows at once
        assertEquals("mediaset", groupOf(row(loaded(activity.findViewById(R.id.pager)), 0)));
    }

    @Test
    public void primeTimeAndLateEveningForEachDay() {
        MainActivity activity = start("rai");
        open(activity, 1);
        // Entries 1 and 2 each page through AppConfig.DAYS days; page 3 is the day three days
        // after today.
        assertEquals(AppConfig.DAYS, ((ViewPager) activity.findViewById(R.id.pager)).getAdapter().getCount());
        ListView prime = loaded(page(activity.findViewById(R.id.pager), 3));
        open(activity, 2);
        ListView late = loaded(page(activity.findViewById(R.id.pager), 3));
        // the fourth page shows that day's evening, a row for each of the group's two channels
        for (ListView list : new ListView[] {prime, late}) {
            assertEquals(2, list.getCount());
            assertEquals(LocalDate.now().plusDays(3).toString(), row(list, 0).getDataInizio());
        }
    }

    @Test
    public void categoryOfTheGroupWithDaySeparatorsOpensTheDetail() {
        MainActivity activity = start("mediaset");
        open(activity, 3);
        ListView list = loaded(activity.findViewById(R.id.container));
        // a day separator (id -1) before each day's programmes, whose ids count the programmes
        assertEquals(-1, list.getItemIdAtPosition(0));
        int programmes = 0;
        for (int i = 0; i < list.getCount(); i++) {
            // Programme ids run 0, 1, 2 and so on, skipping separators, so an id is the
            // programme's index in the list sent to the detail screen.
            if (list.getItemIdAtPosition(i) != -1) assertEquals(programmes++, list.getItemIdAtPosition(i));
        }
        // Clicking a separator starts nothing.
        list.performItemClick(null, 0, -1);
        assertNull(shadowOf(activity).getNextStartedActivity());
        // Position 1 holds the first programme, id 0.
        list.performItemClick(null, 1, 0);
        Intent detail = shadowOf(activity).getNextStartedActivity();
        assertEquals(0, detail.getIntExtra("position", -1));
        ListaProgrammiTV shown = detail.getParcelableExtra("objProgrammi");
        assertEquals(programmes, shown.size());
        String day = "";
        for (ProgrammaTV p : shown) {
            assertEquals("mediaset", groupOf(p));
            // Each change of day adds one separator to the count. Example: three programmes on one
            // day and two on the next give 5 + 2 = 7 rows.
            if (!p.getDataInizio().equals(day)) programmes++;
            day = p.getDataInizio();
        }
        assertEquals(programmes, list.getCount());
    }

    @Test
    public void categoryWithNothingForTheGroupSaysSo() {
        MainActivity activity = start("sky");
        // Entry 5 gets an empty answer for this group, so the screen shows the no-results message
        // and the retry button.
        open(activity, 5);
        TextView message = activity.findViewById(R.id.txtErroreConnessione);
        Wait.until(() -> message.getVisibility() == View.VISIBLE);
        assertEquals(activity.getString(R.string.ricerca_senza_risultati), message.getText().toString());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.btnRiprova).getVisibility());

        // the same answer, arriving after the user has left the screen, is dropped
        ((ListView) activity.findViewById(R.id.left_drawer)).performItemClick(null, 5, 5);
        // Running pending transactions makes the new fragment findable at once.
        activity.getFragmentManager().executePendingTransactions();
        CategoryProgramsFragment left = (CategoryProgramsFragment) activity.getFragmentManager().findFragmentById(R.id.container);
        boolean[] answered = {false};
        // The fragment's loader is reached by reflection, and its listener is replaced by one that
        // flags the answer and then calls onLoadFinished as usual.
        ReflectionHelpers.<ScheduleLoader>getField(left, "programLoader").setListener(() -> {
            answered[0] = true;
            left.onLoadFinished();
        });
        // The screen is left for entry 0 before the answer comes; the test passes once
        // onLoadFinished has run on the departed fragment without failing.
        open(activity, 0);
        Wait.until(() -> answered[0]);
    }

    @Test
    public void currentProgrammeIndex() {
        // Whole minutes, so LocalTime prints HH:mm and the start and end strings compare exactly.
        LocalDateTime now = LocalDateTime.now().withSecond(0).withNano(0);
        ListaProgrammiTV list = new ListaProgrammiTV();
        // Four back-to-back one-hour programmes, the first starting two hours ago.
        for (int i = -2; i <= 1; i++) {
            ProgrammaTV p = new ProgrammaTV();
            p.setDataInizio(now.plusHours(i).toLocalDate().toString());
            p.setOraInizio(now.plusHours(i).toLocalTime().toString());
            p.setDataFine(now.plusHours(i + 1).toLocalDate().toString());
            p.setOraFine(now.plusHours(i + 1).toLocalTime().toString());
            list.add(p);
        }
        // now is in the spans of the second (it ends now) and the third (it starts now): the first wins
        assertEquals(1, ScheduleLoader.currentProgramIndex(list));
        assertEquals(1, DateFormatter.findCurrentIndex(list));
        // Removing the two that touch the current time leaves a gap there, and the index then
        // falls to 0, the programme before the gap.
        list.subList(1, 3).clear();
        assertEquals(0, ScheduleLoader.currentProgramIndex(list));
    }

    @Test
    public void channelGridOpensTheChannelsScheduleAtNow() {
        MainActivity activity = start("rai");
        open(activity, 7);
        ViewPager pager = activity.findViewById(R.id.channel_pager);
        // The grid pages appear only after the channels load, so the test waits on the pager's
        // count.
        Wait.until(() -> pager.getAdapter().getCount() > 0);
        GridView grid = page(pager, 2).findViewById(R.id.gridview);
        Canale channel = (Canale) grid.getItemAtPosition(0);
        // its day starts at 00:00, so at any hour one of today's rows is on air
        assertEquals("Sky Cinema Uno", channel.getName());
        // Clicking a channel starts CanalePalinsestoActivity with the channel id as idCanale.
        grid.performItemClick(null, 0, channel.getId());
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(CanalePalinsestoActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(channel.getId(), intent.getIntExtra("idCanale", 0));

        // The schedule screen is built from the very intent the grid click produced.
        View schedule = Robolectric.buildActivity(CanalePalinsestoActivity.class, intent).setup().get().findViewById(R.id.pager);
        ListView today = loaded(page(schedule, 0));
        // Every row of today's page belongs to the clicked channel.
        for (int i = 0; i < today.getCount(); i++) assertEquals(channel.getId(), row(today, i).getIdCanale());
        // the selected row is the one on air now: row 0 only until 02:00
        String now = LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm"));
        // The clock is read again at this point, and the message shows it if the check fails.
        assertTrue(now, onAirAt(row(today, today.getSelectedItemPosition()), now));
    }

    @Test
    public void withTheServerDownEachListOffersRetry() {
        MainActivity activity = start("rai");
        // With the server stopped, every screen's load fails.
        ScheduleServer.stop();
        try {
            for (int entry : new int[] {0, 1, 3}) {
                open(activity, entry);
                // Entry 3 is the category screen, whose list sits in the container with no pager;
                // the other entries use page 0.
                View screen = entry == 3 ? activity.findViewById(R.id.container) : page(activity.findViewById(R.id.pager), 0);
                TextView error = screen.findViewById(R.id.txtErroreConnessione);
                View retry = screen.findViewById(R.id.btnRiprova);
                Wait.until(() -> error.getVisibility() == View.VISIBLE && retry.getVisibility() == View.VISIBLE);
                // The server is restarted before retry so the retried load succeeds, then stopped
                // again for the next entry.
                ScheduleServer.start();
                retry.performClick();
                loaded(screen);
                assertEquals(View.GONE, error.getVisibility());
                ScheduleServer.stop();
            }
        } finally {
            // Always restarted so later tests find the server running.
            ScheduleServer.start();
        }
    }

    @Test
    public void menuOpensSearchSettingsAndInfo() {
        MainActivity activity = start("rai");
        MenuBuilder menu = new MenuBuilder(activity);
        // The menu is inflated into a MenuBuilder so the search item's action view can be reached
        // directly.
        activity.onCreateOptionsMenu(menu);
        ((SearchView) menu.findItem(R.id.action_search).getActionView()).setQuery("film", true);
        // Submitting the query starts SearchableActivity with ACTION_SEARCH and the query, all
        // compared as one string.
        Intent search = shadowOf(activity).getNextStartedActivity();
        assertEquals(SearchableActivity.class.getName() + Intent.ACTION_SEARCH + "film",
                search.getComponent().getClassName() + search.getAction() + search.getStringExtra(SearchManager.QUERY));
        // The settings and info items start their activities.
        shadowOf(activity).clickMenuItem(R.id.action_settings);
        assertEquals(SettingsActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        shadowOf(activity).clickMenuItem(R.id.action_info);
        assertEquals(InfoActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void bannerWhenSwitchedOnUnlessAdsFree() {
        // the remote switch (on by default) and the purchase flag, set as remote config and a purchase would
        Map<String, String> remote = ReflectionHelpers.getField(FirebaseRemoteConfig.getInstance(), "defaults");
        // Both are read by reflection from their singletons, and their current values are kept so
        // finally can put them back.
        SharedPreferences prefs = ReflectionHelpers.getField(RequestManager.getInstance(RuntimeEnvironment.getApplication()), "prefs");
        String banner = remote.get("ads_banner");
        boolean afs = prefs.getBoolean("afs", false);
        MainActivity activity = start("rai");
        open(activity, 0);
        // By default the banner container holds a StandInAdView.
        assertTrue(((LinearLayout) activity.findViewById(R.id.adMobView)).getChildAt(0) instanceof StandInAdView);
        try {
            prefs.edit().putBoolean("afs", true).commit();
            // Each change takes effect once the screen is opened again from the drawer.
            open(activity, 0);
            assertEquals(0, ((LinearLayout) activity.findViewById(R.id.adMobView)).getChildCount());
            prefs.edit().putBoolean("afs", false).commit();
            // With the purchase flag off again, setting the remote switch to "false" also leaves
            // the container empty.
            remote.put("ads_banner", "false");
            open(activity, 0);
            assertEquals(0, ((LinearLayout) activity.findViewById(R.id.adMobView)).getChildCount());
        } finally {
            // Restores the remote default and the flag for later tests.
            remote.put("ads_banner", banner);
            prefs.edit().putBoolean("afs", afs).commit();
        }
    }
}
