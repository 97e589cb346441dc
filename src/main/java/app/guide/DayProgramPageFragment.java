/*
 * One page of the per-day pager. It reads type, date, date title and channel group from its
 * arguments, builds a ProgramListLoader with the four channel-hiding preferences and starts a load
 * for that date. When the loader reports through onLoaded, the page shows either the error text
 * with a retry button or the programs for its channel group, whose rows open the detail screen.
 * The loader is stopped when the view is destroyed.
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
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.dalleren.guidatv.entities.ListaProgrammiTV;
import com.dalleren.guidatv.no.R;
import com.dalleren.guidatv.ui.programmadettaglio.ProgrammaDettaglioActivity2;

import app.guide2.ProgramListLoader;

public class DayProgramPageFragment extends Fragment implements ProgramListLoader.ProgramsListener {
    LayoutInflater inflater;
    ViewGroup container;
    private String type;
    private String date;
    private ListView listView;
    private TextView errorText;
    private Button retryButton;
    private ProgramListLoader programLoader;
    private String dateTitle;
    private String channelGroup;

    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        this.inflater = inflater;
        this.container = container;
        View view = inflater.inflate(R.layout.fragment_programmi_per_giorno_page, container, false);
        Bundle args = getArguments();
        type = args.getString("tipo");
        date = args.getString("data");
        channelGroup = args.getString("gruppoCanali");
        dateTitle = args.getString("dataTitolo");

        listView = (ListView) view.findViewById(R.id.listview);
        errorText = (TextView) view.findViewById(R.id.txtErroreConnessione);
        // The error UI starts hidden and only onLoaded reveals it.
        errorText.setVisibility(View.GONE);

        retryButton = (Button) view.findViewById(R.id.btnRiprova);
        retryButton.setVisibility(View.GONE);
        retryButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Repeats the first load for the same type. Each known type passes its own numeric
                // argument; any other type starts nothing but still disables the button.
                switch (type) {
                    case "1":
                        programLoader.load(date, 1, channelGroup);
                        break;
                    case "2":
                        programLoader.load(date, 5, channelGroup);
                        break;
                }
                // Stays disabled until onLoaded enables it again, so taps made while loading do
                // not start another load.
                retryButton.setEnabled(false);
            }
        });

        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        boolean pref_hide_sky = sharedPrefs.getBoolean("pref_key_hide_sky", false);
        boolean pref_hide_mediasetpremium = sharedPrefs.getBoolean("pref_key_hide_mediasetpremium", false);
        boolean pref_hide_primafila = sharedPrefs.getBoolean("pref_key_hide_primafila", false);
        boolean pref_hide_rsi = sharedPrefs.getBoolean("pref_key_hide_rsi", false);

        programLoader = new ProgramListLoader(getActivity(), pref_hide_mediasetpremium, pref_hide_sky, pref_hide_primafila, pref_hide_rsi);
        programLoader.setListener(this);

        // Types 1 and 2 pass different numeric arguments to load; any other type leaves the page
        // without a load.
        switch (type) {
            case "1":
                programLoader.load(date, 1, channelGroup);
                break;
            case "2":
                programLoader.load(date, 5, channelGroup);
                break;
        }

        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (programLoader != null) {
            // Stops the loader once the views it would update are destroyed.
            programLoader.stopLoading();
        }
    }

    @Override
    public void onLoaded() {
        // Enabled again on every result, so retry works after an error.
        retryButton.setEnabled(true);
        if (programLoader.getError() != null) {
            // an error occurred during download
            errorText.setVisibility(View.VISIBLE);
            retryButton.setVisibility(View.VISIBLE);
        } else {
            // download was successful
            errorText.setVisibility(View.GONE);
            retryButton.setVisibility(View.GONE);

            final Activity activity = getActivity();
            // Checked only on the success branch, because only the adapter and the detail screen
            // need an activity.
            if (activity == null) {
                return;
            }

            // The programs come from a static ProgramListLoader call keyed by channel group, not
            // from this loader instance. The same list is given to both the adapter and the detail
            // screen.
            final ListaProgrammiTV programs = ProgramListLoader.getProgramsForTab(channelGroup);
            ProgramListAdapter2 adapter = new ProgramListAdapter2(activity, programs);
            listView.setAdapter(adapter);
            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // Passes the row position, this page's date title and the same list the
                    // adapter shows.
                    ProgrammaDettaglioActivity2.Companion.start(getActivity(), position, dateTitle, programs);
                }
            });
        }
    }
}
