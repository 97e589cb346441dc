/*
 * Robolectric tests for the programme detail screens, run against the stub schedule server. Each
 * test loads today's programmes the way the lists do with today(), picks entries with find() and
 * often edits them, wraps them in order with list(), and opens the pager through open(). open()
 * stores the activity in the static detail field, which page(), tap() and url() then read, so
 * those helpers only make sense after a detail activity has been built. The last tests cover the
 * episode list and the older detail activity, which are fed their intents directly.
 */
package com.dalleren.guidatv;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.Parcelable;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.provider.CalendarContract;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.dalleren.guidatv.entities.ListaProgrammiTV;
import com.dalleren.guidatv.entities.ProgrammaTV;
import com.dalleren.guidatv.no.R;
import com.dalleren.guidatv.ui.programmadettaglio.ProgrammaDettaglioActivity2;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import app.guide2.ChannelRepository;
import app.guide2.DateFormatter;
import app.guide2.ProgramListLoader;
import config.AppConfig;
import stub.ScheduleServer;
import testsupport.Wait;

@RunWith(RobolectricTestRunner.class)
public class ProgrammaDettaglioTest {

    /**
     * The detail activity most recently built, by open() or directly by a test; page() and url()
     * always act on it, so each test must rebuild it before using them.
     */
    private static ProgrammaDettaglioActivity2 detail;

    @BeforeClass
    public static void server() {
        // Started once for the class; tests that stop the server restart it in a finally block so
        // later tests still find it.
        ScheduleServer.start();
    }

    /** Today's programmes of every channel, from the stub, as the lists load them. */
    private static ListaProgrammiTV today() {
        // Channels are awaited before the programme load, and the load itself is awaited through
        // the listener flag below.
        Wait.channels();
        Context app = RuntimeEnvironment.getApplication();
        ProgramListLoader loader = new ProgramListLoader(app, false, false, false, false);
        // A one-element array lets the listener lambda set a flag that the test thread then polls.
        boolean[] done = {false};
        loader.setListener(() -> done[0] = true);
        loader.load(new SimpleDateFormat("yyyy-MM-dd").format(new Date()), 4, "");
        Wait.until(() -> done[0]);
        // Reads the loader's static result rather than a return value, favourites first; this
        // order decides which match find() counts as nth.
        return ProgramListLoader.getProgramsFavoritesFirst();
    }

    /**
     * Returns the nth match, counted from 0, of channel id and title in list order. Because &&
     * short-circuits, nth is only decremented on rows that already match, so with nth 1 the first
     * match turns it to 0 and fails, and the second match returns. Fewer matches throw an
     * AssertionError carrying the title.
     */
    private static ProgrammaTV find(ListaProgrammiTV all, int channel, String title, int nth) {
        for (ProgrammaTV p : all) if (p.getChannelId() == channel && p.getTitle().equals(title) && nth-- == 0) return p;
        throw new AssertionError(title);
    }

    /**
     * Keeps argument order, so the position passed to open() indexes this order.
     */
    private static ListaProgrammiTV list(ProgrammaTV... ps) {
        ListaProgrammiTV l = new ListaProgrammiTV();
        for (ProgrammaTV p : ps) l.add(p);
        return l;
    }

    /** Opens the detail as the lists do and returns the page on screen. */
    private static View open(ListaProgrammiTV list, int position) {
        // A plain host activity calls the companion start as the lists do; the intent it launches
        // is captured and used to build the real activity, so the extras under test are the ones
        // start writes.
        Activity from = Robolectric.buildActivity(Activity.class).setup().get();
        ProgrammaDettaglioActivity2.Companion.start(from, position, "", list);
        detail = Robolectric.buildActivity(ProgrammaDettaglioActivity2.class, shadowOf(from).getNextStartedActivity()).setup().get();
        return page();
    }

    private static View page() {
        // Idling lets the pager add and resume its fragments before they are searched.
        shadowOf(Looper.getMainLooper()).idle();
        // The first resumed fragment is taken as the page on screen; its view is returned.
        for (Fragment f : detail.getSupportFragmentManager().getFragments()) if (f.isResumed()) return f.requireView();
        throw new AssertionError("no page");
    }

    private static String text(View page, int id) {
        return ((TextView) page.findViewById(id)).getText().toString();
    }

    /**
     * Sends a real down and up touch pair instead of performClick so touch handling runs, idles so
     * posted work finishes, and returns the activity started from a, or null if none.
     */
    private static Intent tap(Activity a, View v) {
        v.dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), MotionEvent.ACTION_DOWN, 0, 0, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 0, 0, 0));
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(a).getNextStartedActivity();
    }

    private static String url(View page, int id) {
        // Taps the view and returns the data URI of the intent it started; if nothing starts, this
        // throws a NullPointerException.
        return tap(detail, page.findViewById(id)).getDataString();
    }

    @Test
    public void detailOpensAtThePositionWithItsFields() {
        ListaProgrammiTV all = today();
        ProgrammaTV film = find(all, 20, "Il ponte sul lago", 0);
        // The description holds a literal backslash-n, which the page is expected to show as a
        // real line break.
        film.setDescrizione("Primo\\nSecondo");
        // Position 2 is the third entry, the film, so the pager must open on it rather than on the
        // first page.
        View page = open(list(find(all, 1, "TG1", 0), find(all, 2, "Medici in corsia", 0), film), 2);
        assertEquals("Il ponte sul lago", text(page, R.id.title));
        assertEquals("Sky Cinema Uno", text(page, R.id.channelName));
        assertEquals("(301)", text(page, R.id.lcn));
        assertEquals("Drammatico Film", text(page, R.id.genre));
        assertEquals("Primo\nSecondo", text(page, R.id.description));
        assertEquals("6.8", text(page, R.id.vote));
        assertTrue(text(page, R.id.details).contains("Regia: Marta Colli"));
        assertTrue(text(page, R.id.details).contains("Cast: Luca Ferri, Anna Sala, Piero Gatti"));
        page.findViewById(R.id.channelName).performClick();
        // Tapping the channel name opens the channel's schedule with its id 20 in the idCanale
        // extra.
        assertEquals(20, shadowOf(detail).getNextStartedActivity().getIntExtra("idCanale", 0));
        // the image preference's default (Wi-Fi) on a mobile connection downloads no header
        assertEquals(View.GONE, page.findViewById(R.id.appbarlayout).getVisibility());
    }

    @Test
    public void imagesAndLogoArriveWhenThePreferenceAllows() {
        ListaProgrammiTV all = today();
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("pref_download_immagini", "sempre").commit();
        // The preference is written before the page opens so the page reads the new value.
        View page = open(list(find(all, 20, "Il ponte sul lago", 0)), 0);
        for (int id : new int[] {R.id.immagine, R.id.locandina, R.id.logo}) {
            ImageView image = page.findViewById(id);
            // Images load asynchronously, so each of the three views is polled until it has a
            // drawable.
            Wait.until(() -> image.getDrawable() != null);
        }
        assertEquals(View.VISIBLE, page.findViewById(R.id.appbarlayout).getVisibility());
    }

    @Test
    public void eachButtonStartsItsIntent() {
        ListaProgrammiTV all = today();
        ProgrammaTV film = find(all, 20, "Il ponte sul lago", 0), serie = find(all, 2, "Medici in corsia", 0);
        // Clearing the series' IMDb key makes its page fall back to search URLs, checked on the
        // second page below.
        serie.setImdbKey(null);
        View page = open(list(film, serie), 0);
        Intent calendar = tap(detail, page.findViewById(R.id.calendar));
        assertEquals(Intent.ACTION_INSERT, calendar.getAction());
        assertEquals("Il ponte sul lago", calendar.getStringExtra(CalendarContract.Events.TITLE));
        assertEquals(film.getDescription(), calendar.getStringExtra(CalendarContract.Events.DESCRIPTION));
        // End minus begin is expected to be 2 hours, 2 × 3,600,000 ms.
        assertEquals(2 * 3600000L, calendar.getLongExtra(CalendarContract.EXTRA_EVENT_END_TIME, 0)
                - calendar.getLongExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, 0));
        Intent share = tap(detail, page.findViewById(R.id.share));
        assertEquals(Intent.ACTION_SEND, share.getAction());
        // Share text is title, channel name, the programme's start date and its 04:00 start time.
        assertEquals("Il ponte sul lago - Sky Cinema Uno, " + film.getStartDate() + " 04:00", share.getStringExtra(Intent.EXTRA_TEXT));
        assertTrue(url(page, R.id.wikipedia).endsWith(".wikipedia.org/w/index.php?search=Il%20ponte%20sul%20lago"));
        assertEquals("https://www.imdb.com/title/tt9000001/", url(page, R.id.imdb));
        assertEquals("http://127.0.0.1:8089/web/mymovies/ponte", url(page, R.id.myMovies));
        assertEquals("http://127.0.0.1:8089/web/trailer/ponte", url(page, R.id.imageTrailer));
        // with no app for the trailer, its tap does nothing
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        page.findViewById(R.id.imageTrailer).performClick();
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(false);
        // The notify button is expected to schedule an alarm, not start an activity.
        tap(detail, page.findViewById(R.id.notify));
        AlarmManager alarms = (AlarmManager) detail.getSystemService(Context.ALARM_SERVICE);
        assertNotNull(shadowOf(alarms).getNextScheduledAlarm());

        ((ViewPager) detail.findViewById(R.id.pager)).setCurrentItem(1);
        // The page view is re-read after switching, because the earlier view belongs to the first
        // page.
        page = page();
        assertEquals("https://www.imdb.com/find?q=Medici%20in%20corsia", url(page, R.id.imdb));
        assertEquals("https://www.google.com/search?q=Medici%20in%20corsia", url(page, R.id.myMovies));
        assertEquals("http://127.0.0.1:8089/live/2", url(page, R.id.live));
        assertEquals(102, tap(detail, page.findViewById(R.id.episodes)).getIntExtra("idPuntate", 0));
    }

    @Test
    public void badgeRatingLiveAndLinkBranches() {
        ListaProgrammiTV all = today();
        // Two showings of each title give four pages over the same two channels.
        ProgrammaTV[] ps = {find(all, 20, "Il ponte sul lago", 0), find(all, 20, "Il ponte sul lago", 1),
                find(all, 2, "Medici in corsia", 0), find(all, 2, "Medici in corsia", 1)};
        // Letters map by index to the expected badges; the space maps to null, meaning no visible
        // badge.
        char[] letters = {'v', 'g', 'r', ' '};
        String[] badges = {"Per tutti", "Con la guida di un adulto", "Solo per adulti", null};
        for (int i = 0; i < 4; i++) ps[i].setSemaforo(letters[i]);
        // A zero rating on the second page is expected to hide its rating view.
        ps[1].setRating(0);
        // A long link path is expected to show the generic label, a short one its host and path
        // without the scheme.
        ps[2].setLinkWeb("http://127.0.0.1:8089/web/un/percorso/lungo");
        ps[3].setLinkWeb("http://127.0.0.1:8089/web/tg");
        open(list(ps), 0);
        for (int i = 0; i < 4; i++) {
            ((ViewPager) detail.findViewById(R.id.pager)).setCurrentItem(i);
            View page = page(), badge = page.findViewById(R.id.colorCode);
            // A hidden badge yields null, so it matches the null entry in badges.
            assertEquals(badges[i], badge.getVisibility() == View.VISIBLE ? badge.getContentDescription() : null);
            assertEquals(i == 1 ? View.GONE : View.VISIBLE, page.findViewById(R.id.rating).getVisibility());
            // Sky Cinema Uno has no live URL, Rai 2 has one
            int live = i < 2 ? View.GONE : View.VISIBLE;
            assertEquals(live, page.findViewById(R.id.live).getVisibility());
            // The live spacer is hidden exactly when the live button is.
            assertEquals(i < 2, page.findViewById(R.id.liveSpace).getVisibility() == View.GONE);
            if (i < 2) assertEquals(View.GONE, page.findViewById(R.id.buttonLive).getVisibility());
            if (i >= 2) assertEquals(i == 2 ? "Sito web" : "127.0.0.1/web/tg", text(page, R.id.link));
        }
    }

    @Test
    public void withoutTheChannelListThePageStaysEmpty() {
        // The programme list is built while the server is still up; only the detail's own channel
        // fetch must fail.
        ListaProgrammiTV l = list(find(today(), 1, "TG1", 0));
        ScheduleServer.stop();
        try {
            // as after a restart on this screen: the channel list is asked for again and fails
            ReflectionHelpers.setStaticField(ChannelRepository.class, "instance", null);
            Activity from = Robolectric.buildActivity(Activity.class).setup().get();
            ProgrammaDettaglioActivity2.Companion.start(from, 0, "", l);
            detail = Robolectric.buildActivity(ProgrammaDettaglioActivity2.class, shadowOf(from).getNextStartedActivity()).setup().get();
            shadowOf(Looper.getMainLooper()).idle();
            // The first fragment is expected to have no view: without channels the page is never
            // created.
            assertNull(detail.getSupportFragmentManager().getFragments().get(0).getView());
        } finally {
            ScheduleServer.start();
        }
    }

    @Test
    public void episodesListFromTheStubOpenTheDetail() {
        Wait.channels();
        // Opens the episode list for id 102, the id the series' episodes button passed above.
        Intent i = new Intent(RuntimeEnvironment.getApplication(), PuntateActivity.class).putExtra("idPuntate", 102);
        PuntateActivity a = Robolectric.buildActivity(PuntateActivity.class, i).setup().get();
        ListView lv = a.findViewById(R.id.listview);
        Wait.until(() -> lv.getAdapter() != null);
        // A row whose id is -1 is treated as not being a programme, so the click goes to row 1 in
        // that case and row 0 otherwise.
        int row = lv.getAdapter().getItemId(0) == -1 ? 1 : 0;
        lv.performItemClick(lv.getAdapter().getView(row, null, lv), row, lv.getAdapter().getItemId(row));
        Intent next = shadowOf(a).getNextStartedActivity();
        assertEquals(ProgrammaDettaglioActivity2.class.getName(), next.getComponent().getClassName());
        // The detail receives the whole episode list and a position, and the entry at that
        // position must be the series.
        ListaProgrammiTV episodes = next.getParcelableExtra("objProgrammi");
        assertEquals("Medici in corsia", episodes.get(next.getIntExtra("position", -1)).getTitle());

        // after a failed load, a retry that finds no episodes takes the error away
        String byId = AppConfig.PROGRAM_ID_URL;
        AppConfig.PROGRAM_ID_URL = "http://127.0.0.1:1/puntate"; // nothing listens there
        try {
            // Id 9999 with the unreachable URL makes the first load fail and show the error text.
            a = Robolectric.buildActivity(PuntateActivity.class, i.putExtra("idPuntate", 9999)).setup().get();
            TextView error = a.findViewById(R.id.txtErroreConnessione);
            Wait.until(() -> error.getVisibility() == View.VISIBLE);
            // The working URL is restored before the retry, so the retry reaches the stub; its
            // empty result must still clear the error.
            AppConfig.PROGRAM_ID_URL = byId;
            a.findViewById(R.id.btnRiprova).performClick();
            Wait.until(() -> error.getVisibility() == View.GONE);
        } finally {
            // Restored again here in case the test fails before the retry.
            AppConfig.PROGRAM_ID_URL = byId;
        }
    }

    @Test
    public void oldDetailActivityFromItsExtras() throws Exception {
        ListaProgrammiTV all = today();
        ListaProgrammiTV l = list(find(all, 1, "TG1", 0), find(all, 2, "Medici in corsia", 0));
        // The older activity is built straight from its three extras rather than through a start
        // helper.
        Intent i = new Intent(RuntimeEnvironment.getApplication(), ProgrammaDettaglioActivity.class)
                .putExtra("objProgrammi", (Parcelable) l).putExtra("position", 1).putExtra("dataTitolo", "Oggi");
        ProgrammaDettaglioActivity a = Robolectric.buildActivity(ProgrammaDettaglioActivity.class, i).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        ViewPager pager = a.findViewById(R.id.pager);
        assertEquals(1, pager.getCurrentItem());
        // Its pages are framework fragments; instantiateItem returns the fragment for position 1,
        // whose view is then read.
        View page = ((android.app.Fragment) pager.getAdapter().instantiateItem(pager, 1)).getView();
        assertEquals("Medici in corsia", text(page, R.id.titolo));
        assertEquals("Rai 2", text(page, R.id.canale));
        assertEquals("https://www.imdb.com/title/tt9000102/", tap(a, page.findViewById(R.id.imdb)).getDataString());
        assertEquals("http://127.0.0.1:8089/live/2", tap(a, page.findViewById(R.id.diretta)).getDataString());
        // the pages' header replaces the extra's title by the programme's day
        assertEquals(" " + DateFormatter.formatDayName(new SimpleDateFormat("yyyy-MM-dd").parse(l.get(1).getStartDate())),
                a.getSupportActionBar().getTitle());
    }
}
