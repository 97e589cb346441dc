/*
 * Robolectric tests for the search activity, against the stub schedule server. search() waits for
 * the channel list, then builds the activity from an ACTION_SEARCH intent. Numeric queries that
 * match a channel open its schedule at once, unknown numbers show a message only, and other
 * queries run a text search whose request, results, error message and retry are checked.
 */
package com.dalleren.guidatv;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.SearchManager;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.android.volley.RequestQueue;
import com.dalleren.guidatv.no.R;
import com.dalleren.guidatv.ui.programmadettaglio.ProgrammaDettaglioActivity2;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.guide.RequestManager;
import stub.ScheduleServer;
import testsupport.Wait;

@RunWith(RobolectricTestRunner.class)
public class SearchTest {

    @BeforeClass
    public static void server() {
        ScheduleServer.start();
    }

    static SearchableActivity search(String query) {
        // Channels are loaded first, so a numeric query resolves during setup and its intent can
        // be read right after.
        Wait.channels();
        Intent i = new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, query);
        return Robolectric.buildActivity(SearchableActivity.class, i).setup().get();
    }

    private static int openedChannel(String query) {
        // No wait is needed: the number search starts the channel schedule during setup.
        Intent next = shadowOf(search(query)).getNextStartedActivity();
        assertEquals(CanalePalinsestoActivity.class.getName(), next.getComponent().getClassName());
        return next.getIntExtra("idCanale", 0);
    }

    private static String message(Activity a) {
        TextView t = a.findViewById(R.id.txtErroreConnessione);
        // Returns the message only while it is visible and null otherwise, so tests can assert
        // that no message shows.
        return t.getVisibility() == View.VISIBLE ? t.getText().toString() : null;
    }

    @Test
    public void numberOpensItsLcnElseItsChannelNumberAndNameOpensItsChannel() {
        assertEquals(41, openedChannel("40")); // LCN 40 is Boing, though a channel has id 40
        assertEquals(30, openedChannel("315")); // no LCN 315: Premium Cinema's other number
        assertEquals(5, openedChannel("Canale 5"));
    }

    @Test
    public void unknownNumberShowsItsMessageOnly() {
        SearchableActivity a = search("777");
        assertEquals(a.getString(R.string.lcn_non_trovato), message(a));
        // An unknown number hides the retry button and starts no activity.
        assertEquals(View.GONE, a.findViewById(R.id.btnRiprova).getVisibility());
        assertNull(shadowOf(a).getNextStartedActivity());
    }

    @Test
    public void fourDigitsRunTheTextSearch() {
        // Four digits are not taken as a channel number; they go to the text search, which finds
        // nothing in the stub.
        SearchableActivity a = search("1234");
        Wait.until(() -> message(a) != null);
        assertEquals(a.getString(R.string.ricerca_senza_risultati), message(a));
    }

    @Test
    public void textSearchSendsTheHideFlagsListsAndOpensTheDetail() {
        Wait.channels(); // before the listener: only the search's request is recorded
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean("pref_key_hide_sky", true).putBoolean("pref_key_hide_rsi", true).commit();
        List<String> urls = new CopyOnWriteArrayList<>();
        // Records every request's URL; a copy-on-write list is used because Volley may report
        // events from threads other than the test's.
        RequestQueue.RequestEventListener l = (r, e) -> urls.add(r.getUrl());
        RequestQueue q = RequestManager.getInstance(RuntimeEnvironment.getApplication()).getRequestQueue();
        q.addRequestEventListener(l);
        SearchableActivity a = search("pistolero");
        ListView lv = a.findViewById(R.id.listview);
        Wait.until(() -> lv.getAdapter() != null);
        q.removeRequestEventListener(l);
        // The first request must carry the query and the hide flags, with sky and rsi set to no by
        // the preferences written above.
        assertTrue(urls.get(0), urls.get(0).contains("/cerca?q=pistolero&sky=no&rsi=no&nazione=no"));
        // The row at position 1 is clicked and must open the programme detail.
        lv.performItemClick(lv.getAdapter().getView(1, null, lv), 1, lv.getItemIdAtPosition(1));
        assertEquals(ProgrammaDettaglioActivity2.class.getName(),
                shadowOf(a).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void connectionErrorShowsRetryWhichSearchesAgain() {
        Wait.channels();
        // With the server down the search fails; the finally block restarts it so the retry below
        // can succeed.
        ScheduleServer.stop();
        SearchableActivity a = null;
        try {
            a = search("lupo");
            View retry = a.findViewById(R.id.btnRiprova);
            Wait.until(() -> retry.getVisibility() == View.VISIBLE);
        } finally {
            ScheduleServer.start();
        }
        assertEquals(a.getString(R.string.errore_connessione), message(a));
        a.findViewById(R.id.btnRiprova).performClick();
        ListView lv = a.findViewById(R.id.listview);
        Wait.until(() -> lv.getAdapter() != null);
        // After a successful retry the message is hidden again.
        assertNull(message(a));
    }
}
