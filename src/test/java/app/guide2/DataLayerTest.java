/*
 * Runs each data-layer job of app.guide2 against a local schedule server started once for the
 * class, and waits on a shared done flag that every job's listener sets. Channel groups come from
 * ChannelRepository and favourites from the singleton FavoriteStore, which setUp and tearDown
 * empty so no test sees another's favourites. Tests that need particular answers point the static
 * AppConfig URLs at a throwaway HttpServer from serve and restore the saved URLs in finally,
 * because AppConfig is shared by every later test. Results are read back through the loaders'
 * static getters once load has returned.
 */
package app.guide2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.ImageView;

import com.dalleren.guidatv.entities.ListaProgrammiTV;
import com.dalleren.guidatv.entities.ProgrammaTV;
import com.dalleren.guidatv.no.R;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import config.AppConfig;
import stub.ScheduleServer;
import testsupport.Wait;

/** The data layer and each loader job against the schedule server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class DataLayerTest {

    /**
     * Today in yyyy-MM-dd form, the same form the records' date strings use, so plain string
     * comparisons against it work.
     */
    private static final String TODAY = LocalDate.now().toString();

    /**
     * A one-element array so the listener lambdas can set it. load depends on every job calling
     * its listener, on failure too, which the failed-loads test checks.
     */
    private final boolean[] done = new boolean[1];
    private Activity activity;
    private ChannelRepository channels;
    private FavoriteStore favourites;
    /**
     * The server made by serve, at most one at a time; tearDown stops it.
     */
    private HttpServer fixed;

    @BeforeClass
    public static void startServer() {
        ScheduleServer.start();
    }

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        channels = Wait.channels();
        favourites = FavoriteStore.getInstance(activity);
        // Reusing tearDown empties favourites left in the singleton store before the test begins;
        // fixed is still null at this point, so no server is stopped.
        tearDown();
    }

    @After
    public void tearDown() {
        // Removes the favourites one id at a time, so every channel added with add is gone
        // afterwards.
        for (Integer id : favourites.getFavouriteIds()) favourites.remove(id);
        // A delay of 0 closes the port at once.
        if (fixed != null) fixed.stop(0);
    }

    /**
     * Runs one asynchronous job and returns once its listener has set done[0]; the flag is cleared
     * first so an earlier job's completion cannot end this wait early.
     */
    private void load(Runnable start) {
        done[0] = false;
        start.run();
        Wait.until(() -> done[0]);
    }

    /** A server on a free port answering every request with body. */
    private String serve(String body) throws IOException {
        // Port 0 lets the system pick a free port; the real port is read back from getAddress to
        // build the returned base URL.
        fixed = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // The context "/" matches every path, so any loader URL built on this base gets the same
        // body whatever its path or query.
        fixed.createContext("/", ex -> {
            byte[] b = body.getBytes(StandardCharsets.UTF_8);
            // With HttpServer a length of -1 sends no body, while 0 would start a chunked body, so
            // serve("") answers 200 with nothing after the headers.
            ex.sendResponseHeaders(200, b.length == 0 ? -1 : b.length);
            ex.getResponseBody().write(b);
            ex.close();
        });
        fixed.start();
        return "http://127.0.0.1:" + fixed.getAddress().getPort();
    }

    /**
     * The channel ids of a list in their order, for comparing orderings.
     */
    private static List<Integer> ids(ListaProgrammiTV list) {
        List<Integer> ids = new ArrayList<>();
        for (ProgrammaTV p : list) ids.add(p.getIdCanale());
        return ids;
    }

    @Test
    public void channelListFromServer() {
        // With no favourites stored there is no favourites group, only the server groups in this
        // order.
        assertEquals(Arrays.asList("rai", "mediaset", "sky", "mediaset premium", "altri"), channels.getGroupNames());
        assertEquals(2, channels.getChannels("altri").size());

        // Adding channel 41 with order 40 makes the favourites group appear, and it is placed
        // ahead of every server group.
        favourites.add(41, 40);
        assertEquals(activity.getString(R.string.preferiti), channels.getGroupNames().get(0));
        assertEquals(41, channels.getChannels(activity.getString(R.string.preferiti)).get(0).getId());
        // The listener is registered after the add, so only refresh can set told; the check
        // follows refresh and release with no wait, so the notice must arrive on this thread
        // before they return.
        boolean[] told = {false};
        channels.addListener(new ChannelRepository.DataListener() {
            @Override
            public void onFavouritesChanged() {
                told[0] = true;
            }
        });
        channels.refresh();
        channels.release();
        assertTrue(told[0]);
    }

    @Test
    public void dayByDateHidesHiddenChannelAndSkyGroup() {
        // Only the third flag differs from the loaders in the other tests; with it set, the loop
        // below expects no programme from the excluded group.
        ProgramListLoader loader = new ProgramListLoader(activity, false, true, false, false);
        loader.setListener(() -> done[0] = true);
        load(() -> loader.load(TODAY, 4, "rai"));
        // The load names a single group, yet another group's tab is filled too, and the
        // favourites-first list is checked across all channels.
        ListaProgrammiTV all = ProgramListLoader.getProgramsFavoritesFirst();
        assertFalse(ProgramListLoader.getProgramsForTab("mediaset premium").isEmpty());
        for (ProgrammaTV p : all) {
            // Channel 99 never appears, and no programme's channel belongs to the excluded group.
            assertTrue(p.getIdCanale() != 99 && !channels.getChannel(p.getIdCanale()).getGruppo().equals("sky"));
            // Both checks compare strings. A start of TODAY + "20:00:00" sorts below TODAY + "24"
            // because '0' < '4' after the shared '2', and an earlier day sorts lower still. An end
            // with any time appended sorts above the bare TODAY, so programmes ending today or
            // later pass and those ending before today fail.
            assertTrue((p.getDataInizio() + p.getOraInizio()).compareTo(TODAY + "24") < 0 && (p.getDataFine() + p.getOraFine()).compareTo(TODAY) > 0);
        }
    }

    @Test
    public void programmeByKeyAndAnUnknownKeyKeepsTheLastOne() {
        ProgramDetailFetcher fetcher = new ProgramDetailFetcher(activity);
        fetcher.setListener(() -> done[0] = true);
        // The key is "5_", today's digits without dashes, then "2000"; the fetched detail must
        // report that same key back.
        String key = "5_" + TODAY.replace("-", "") + "2000";
        load(() -> fetcher.fetchByKey(key));
        ProgrammaTV got = ProgramDetailFetcher.getProgram();
        assertEquals("TG5", got.getNome());
        assertEquals(key, got.getKey());
        // For a key the server has no programme for, the static result keeps the same object as
        // before, not null or a new one.
        load(() -> fetcher.fetchByKey("5_190001010000"));
        assertSame(got, ProgramDetailFetcher.getProgram());
    }

    @Test
    public void favouritesFirstAndInTheirOrder() {
        // The second number is the sort order: channel 6 with order 1 comes before channel 1 with
        // order 2 in every favourites list below.
        favourites.add(1, 2);
        favourites.add(6, 1);
        String tab = activity.getString(R.string.preferiti);
        ScheduleFetcher fetcher = new ScheduleFetcher(activity, false, false, false, false);
        fetcher.setListener(() -> done[0] = true);
        // Each job is given the favourites tab name in place of a group.
        load(() -> fetcher.loadCurrent(TODAY, "21:40", tab));
        assertEquals(Arrays.asList(6, 1), ids(ScheduleFetcher.getProgramsForChannel(tab)));

        ProgramListLoader loader = new ProgramListLoader(activity, false, false, false, false);
        loader.setListener(() -> done[0] = true);
        load(() -> loader.load(TODAY, 1, tab));
        assertEquals(Arrays.asList(6, 1), ids(ProgramListLoader.getProgramsForTab(tab)));
        load(() -> loader.load(TODAY, 4, "rai"));
        List<Integer> all = ids(ProgramListLoader.getProgramsFavoritesFirst());
        // Example: for [6, 1, 6, 1, 3, 7] the last favourite sits at index 3, so the first four
        // ids must all be 1 or 6, and at least one other channel must follow them.
        int lastFavourite = Math.max(all.lastIndexOf(1), all.lastIndexOf(6));
        assertTrue(all.size() > lastFavourite + 1);
        for (int id : all.subList(0, lastFavourite + 1)) assertTrue(id == 1 || id == 6);

        ScheduleLoader category = new ScheduleLoader(activity, false, false, false, false);
        category.setListener(() -> done[0] = true);
        // The favourites filter applied to a category result keeps only favourite channels; the
        // test expects every remaining entry to be channel 6.
        load(() -> category.search("f", "mediaset"));
        ListaProgrammiTV films = ScheduleLoader.filterByChannel(tab);
        assertFalse(films.isEmpty());
        for (ProgrammaTV p : films) assertEquals(6, p.getIdCanale());
    }

    @Test
    public void recordsWithoutARequiredFieldAreDroppedOptionalOnesDefault() throws IOException {
        // One complete record, with %d filled in as the channel id.
        String rec = "{\"idCanale\":%d,\"data\":\"" + TODAY + "\",\"ora\":\"20:00:00\",\"dataFine\":\"" + TODAY
                + "\",\"oraFine\":\"20:40:00\",\"nome\":\"TG5\",\"descrizione\":\"d\"}";
        String saved = AppConfig.SEARCH_URL;
        // Five entries: the complete record for channel 5, the same record without nome, records
        // for channels 99 and 777, and a bare number. Only the first reaches the results.
        AppConfig.SEARCH_URL = serve("[" + String.format(rec, 5) + "," + String.format(rec, 5).replace("\"nome\":\"TG5\",", "")
                + "," + String.format(rec, 99) + "," + String.format(rec, 777) + ",3]");
        try {
            SearchBiz search = new SearchBiz(activity, false, false, false, false);
            search.setListener(() -> done[0] = true);
            load(() -> search.search("tg"));
            assertEquals(1, search.getResults().size());
            ProgrammaTV p = search.getResults().get(0);
            // The time comes back as hours and minutes with the seconds cut off; the fields the
            // record lacks take the defaults asserted below.
            assertEquals("20:00", p.getOra());
            assertNull(p.getGenere());
            assertNull(p.getSeason());
            assertEquals(' ', p.getAgeRating());
            assertEquals("", p.getMyMoviesUrl());
            assertEquals(-1f, p.getVote(), 0f);
        } finally {
            // Restored whatever happens, because AppConfig is static and later tests use the usual
            // search URL.
            AppConfig.SEARCH_URL = saved;
        }
    }

    @Test
    public void aRatingThatIsNoNumberCountsAsNoneInEveryLoader() throws IOException {
        // The record carries rating null, which every loader below must read as 0.
        String rec = "{\"idCanale\":5,\"id_programmi\":1,\"data\":\"" + TODAY + "\",\"ora\":\"20:00:00\",\"dataFine\":\"" + TODAY
                + "\",\"oraFine\":\"20:40:00\",\"nome\":\"Notiziario\",\"descrizione\":\"d\",\"rating\":null}";
        String[] saved = {AppConfig.SEARCH_URL, AppConfig.ON_AIR_URL, AppConfig.PROGRAMS_DATE_URL, AppConfig.PALINSESTO_URL, AppConfig.CATEGORY_URL, AppConfig.PROGRAM_URL};
        // All the list endpoints share one base that returns the same one-element array, whatever
        // query each loader adds.
        AppConfig.SEARCH_URL = AppConfig.ON_AIR_URL = AppConfig.PROGRAMS_DATE_URL = AppConfig.PALINSESTO_URL = AppConfig.CATEGORY_URL = serve("[" + rec + "]");
        try {
            SearchBiz search = new SearchBiz(activity, false, false, false, false);
            search.setListener(() -> done[0] = true);
            load(() -> search.search("notiziario"));
            assertEquals(0f, search.getResults().get(0).getRating(), 0f);
            ScheduleFetcher onAir = new ScheduleFetcher(activity, false, false, false, false);
            onAir.setListener(() -> done[0] = true);
            load(() -> onAir.loadCurrent(TODAY, "20:10", "mediaset"));
            assertEquals(0f, ScheduleFetcher.getProgramsForChannel("mediaset").get(0).getRating(), 0f);
            ProgramListLoader byDate = new ProgramListLoader(activity, false, false, false, false);
            byDate.setListener(() -> done[0] = true);
            load(() -> byDate.load(TODAY, 4, "mediaset"));
            assertEquals(0f, ProgramListLoader.getProgramsFavoritesFirst().get(0).getRating(), 0f);
            ProgrammeListLoader channelDay = new ProgrammeListLoader(activity);
            channelDay.setListener(() -> done[0] = true);
            load(() -> channelDay.load(5, TODAY));
            assertEquals(0f, ProgrammeListLoader.getProgrammeList().get(0).getRating(), 0f);
            ScheduleLoader category = new ScheduleLoader(activity, false, false, false, false);
            category.setListener(() -> done[0] = true);
            load(() -> category.search("f", "mediaset"));
            assertEquals(0f, category.getPrograms().get(0).getRating(), 0f);
            // fixed holds only one server, so the first is stopped before serve replaces it; the
            // detail URL gets the bare record, not an array.
            fixed.stop(0);
            AppConfig.PROGRAM_URL = serve(rec);
            ProgramDetailFetcher detail = new ProgramDetailFetcher(activity);
            detail.setListener(() -> done[0] = true);
            // Any key works, since the server sends the same record for every request; getting the
            // name back shows the record was still accepted despite its null rating.
            load(() -> detail.fetchByKey("5_x"));
            assertEquals("Notiziario", ProgramDetailFetcher.getProgram().getNome());
        } finally {
            AppConfig.SEARCH_URL = saved[0];
            AppConfig.ON_AIR_URL = saved[1];
            AppConfig.PROGRAMS_DATE_URL = saved[2];
            AppConfig.PALINSESTO_URL = saved[3];
            AppConfig.CATEGORY_URL = saved[4];
            AppConfig.PROGRAM_URL = saved[5];
        }
    }

    @Test
    public void failedLoadsReportAnErrorAndStillCallTheListener() throws IOException {
        String onAir = AppConfig.ON_AIR_URL, byDate = AppConfig.PROGRAMS_DATE_URL;
        AppConfig.ON_AIR_URL = "http://127.0.0.1:1/inonda"; // nothing listens there
        // An empty 200 answer for the by-date loader, so the two jobs cover a refused connection
        // and an empty body.
        AppConfig.PROGRAMS_DATE_URL = serve("");
        try {
            ScheduleFetcher fetcher = new ScheduleFetcher(activity, false, false, false, false);
            fetcher.setListener(() -> done[0] = true);
            load(() -> fetcher.loadCurrent(TODAY, "21:40", "rai"));
            // Because load returned, the listener ran, and the error was recorded as well.
            assertNotNull(fetcher.getError());

            ProgramListLoader loader = new ProgramListLoader(activity, false, false, false, false);
            loader.setListener(() -> done[0] = true);
            load(() -> loader.load(TODAY, 4, "rai"));
            assertNotNull(loader.getError());
        } finally {
            AppConfig.ON_AIR_URL = onAir;
            AppConfig.PROGRAMS_DATE_URL = byDate;
        }
    }

    @Test
    public void logosPerModeAreFetchedAndCached() {
        // Two loaders that differ only in their flag, each loading logo 5 into its own view
        // through a different entry point.
        LogoLoader day = new LogoLoader(activity, false);
        LogoLoader night = new LogoLoader(activity, true);
        ImageView dayView = new ImageView(activity);
        ImageView nightView = new ImageView(activity);
        day.load(dayView, 5);
        night.loadLogo(nightView, 5);
        // Both views are filled asynchronously, so the test waits until each shows a drawable.
        Wait.until(() -> dayView.getDrawable() != null && nightView.getDrawable() != null);
        // Clearing the night loader's cache drops its logo 5 but leaves the day loader's, so each
        // loader keeps its own cache.
        night.clearCache();
        assertNotNull(day.getLogo(5));
        assertNull(night.getLogo(5));
    }
}
