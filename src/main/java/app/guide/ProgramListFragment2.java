/*
 * Fills one pager page with the programs of a channel group: those on air now for page index 0, or
 * those following for index 1. onCreateView reads the page index and group from the arguments,
 * builds a ScheduleFetcher with the four hide preferences, registers itself as listener and starts
 * the load for the current day and minute. onLoaded then shows an error text with a retry button,
 * or builds a ProgramListAdapter2 whose rows open the detail screen when tapped. The first visible
 * row is kept in RequestManager while scrolling and restored when the page becomes visible.
 */
package app.guide;

import android.app.Activity;
import android.app.Fragment;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.dalleren.guidatv.AppController;
import com.dalleren.guidatv.entities.ListaProgrammiTV;
import com.dalleren.guidatv.no.R;
import com.dalleren.guidatv.ui.programmadettaglio.ProgrammaDettaglioActivity2;

import java.text.SimpleDateFormat;
import java.util.Calendar;

import app.guide2.ScheduleFetcher;

public class ProgramListFragment2 extends Fragment implements ScheduleFetcher.ScheduleListener {

    ViewGroup container;

    LayoutInflater inflater;

    private int pageIndex;
    private String channelGroup;

    private TextView errorText;
    private Button retryButton;
    private ListView listView;

    private ScheduleFetcher scheduleFetcher;

    @Override
    public void onLoaded() {
        // Re-enabled on every result, success or failure, undoing the disable in the retry
        // handler.
        retryButton.setEnabled(true);
        // On error the list keeps whatever adapter it had before.
        if (scheduleFetcher.getError() != null) {
            // Mostra errore
            errorText.setVisibility(View.VISIBLE);
            retryButton.setVisibility(View.VISIBLE);
        } else {
            // Successo!
            errorText.setVisibility(View.GONE);
            retryButton.setVisibility(View.GONE);
            Activity activity = getActivity();
            // The result can arrive after the fragment is detached; with no activity, the adapter
            // is not built.
            if (activity == null) {
                return;
            }
            // Programs are read through a static accessor keyed by channel group, not from this
            // fetcher instance.
            ListaProgrammiTV programs = ScheduleFetcher.getProgramsForChannel(channelGroup);
            ProgramListAdapter2 adapter = new ProgramListAdapter2(activity, programs);
            listView.setAdapter(adapter);
            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // Passes the tapped row's index together with the whole list.
                    ProgrammaDettaglioActivity2.Companion.start(getActivity(), position, "titolo", programs);
                }
            });
            listView.setOnScrollListener(new AbsListView.OnScrollListener() {
                @Override
                public void onScrollStateChanged(AbsListView view, int scrollState) {
                }

                @Override
                public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                    // Each scroll hands the first visible row to RequestManager.setListPosition.
                    // setUserVisibleHint reads it back through getListPosition to restore the list
                    // position.
                    RequestManager.getInstance(AppController.getContext());
                    RequestManager.setListPosition(firstVisibleItem);
                }
            });
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        this.inflater = inflater;
        this.container = container;
        // Inflated with attachToRoot false, since the pager attaches the returned view itself.
        View view = inflater.inflate(R.layout.fragment_programmi_per_giorno_page, container, false);

        Bundle bundle = getArguments();
        // getArguments is not null-checked, so this fragment must always be created with
        // arguments, as DayPagerAdapter2.getItem does.
        pageIndex = bundle.getInt("indicePagina");
        channelGroup = bundle.getString("gruppoCanali");

        listView = view.findViewById(R.id.listview);

        errorText = view.findViewById(R.id.txtErroreConnessione);
        errorText.setVisibility(View.GONE);

        retryButton = view.findViewById(R.id.btnRiprova);
        retryButton.setVisibility(View.GONE);
        retryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Calendar calendar = Calendar.getInstance();
                String day = new SimpleDateFormat("yyyy-MM-dd").format(calendar.getTime());
                // Seconds are fixed at zero, so a retry at 21:37:45 asks for 21:37:00.
                String time = new SimpleDateFormat("HH:mm:00").format(calendar.getTime());

                // A page index other than 0 or 1 starts no load.
                switch (pageIndex) {
                    case 0:
                        // in onda
                        scheduleFetcher.loadCurrent(day, time, channelGroup);
                        break;
                    case 1:
                        // a seguire
                        scheduleFetcher.loadFollowing(day, time, channelGroup);
                        break;
                }
                // The button stays disabled until onLoaded runs, so repeated taps can't
                // start overlapping loads.
                retryButton.setEnabled(false);
            }
        });

        SharedPreferences sp  = PreferenceManager.getDefaultSharedPreferences(getActivity());
        // Each hide preference defaults to false, so no channel is hidden until the user sets one.
        boolean hideSky = sp.getBoolean("pref_key_hide_sky", false);
        boolean hideMediaset = sp.getBoolean("pref_key_hide_mediasetpremium", false);
        boolean hidePrimaFila = sp.getBoolean("pref_key_hide_primafila", false);
        boolean hideRsi = sp.getBoolean("pref_key_hide_rsi", false);

        scheduleFetcher = new ScheduleFetcher(getActivity(), hideMediaset,
                hideSky, hidePrimaFila, hideRsi);
        // The listener is set before any load starts, so every result reaches onLoaded.
        scheduleFetcher.setListener(this);

        Calendar calendar = Calendar.getInstance();
        String day = new SimpleDateFormat("yyyy-MM-dd").format(calendar.getTime());
        String time = new SimpleDateFormat("HH:mm:00").format(calendar.getTime());

        // The same day-and-minute query as the retry handler, run once as the view is created.
        switch (pageIndex) {
            case 0:
                // in onda
                scheduleFetcher.loadCurrent(day, time, channelGroup);
                break;
            case 1:
                // a seguire
                scheduleFetcher.loadFollowing(day, time, channelGroup);
                break;
        }

        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        if (scheduleFetcher != null) {
            // The fetcher's progress indicator is dismissed when this page's view goes away.
            scheduleFetcher.dismissProgress();
        }
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        RequestManager.getInstance(AppController.getContext());
        // RequestManager keeps one position for both pages, so a scroll on either page sets the
        // row restored here.
        int position = RequestManager.getListPosition();
        // The hint can arrive before onCreateView has set listView, in which case nothing is
        // restored.
        if (listView != null) {
            try {
                listView.setSelection(position);
            } catch (Exception e) {
            }
        }
    }
}
