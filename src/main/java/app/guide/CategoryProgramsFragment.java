/*
 * Shows the programs of one category in a list, loaded by a ScheduleLoader that onCreateView
 * builds from four channel-hiding preferences in the default shared preferences. The category code
 * and channel group come from the bundle written by newInstance and read in onCreate, which must
 * run before onCreateView starts the first search. When the loader calls onLoadFinished, the
 * fragment shows either an error text with a retry button or the programs filtered by channel
 * group. The list scrolls to the current program, and tapping a program opens the detail screen. A
 * banner is loaded alongside and follows pause, resume and destroy.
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
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.dalleren.guidatv.entities.ListaProgrammiTV;
import com.dalleren.guidatv.no.R;
import com.dalleren.guidatv.ui.programmadettaglio.ProgrammaDettaglioActivity2;

import app.guide2.AdController;
import app.guide2.RemoteLogger;
import app.guide2.ScheduleLoader;

/**
 * Registered as the loader's listener, so onLoadFinished runs after each search started in
 * onCreateView or by the retry button.
 */
public class CategoryProgramsFragment extends Fragment implements ScheduleLoader.LoadListener {
    private String categoryCode;
    private ScheduleLoader programLoader;
    private ListView listView;
    private TextView errorText;
    private Button retryButton;
    private String channelGroup;

    /**
     * Created in onCreateView; the lifecycle methods check it for null because onDestroy and
     * onPause can run on an instance whose view was never created.
     */
    AdController adManager;

    /**
     * The keys written here must match the ones onCreate reads; a fragment the system recreates
     * gets the same bundle back from getArguments.
     */
    public static CategoryProgramsFragment newInstance(String categoryCode, String channelGroup) {
        CategoryProgramsFragment fragment = new CategoryProgramsFragment();
        Bundle args = new Bundle();
        args.putString("parTipologia", categoryCode);
        args.putString("gruppoCanali", channelGroup);
        fragment.setArguments(args);
        return fragment;
    }

	public CategoryProgramsFragment() {
	}

    /**
     * getString needs the fragment attached to an activity, so any exception here, such as after
     * detaching, is swallowed and nothing is shown.
     */
    private void showConnectionError() {
        try {
            errorText.setText(getString(R.string.errore_connessione));
            errorText.setVisibility(View.VISIBLE);
            retryButton.setVisibility(View.VISIBLE);
            retryButton.setEnabled(true);
        } catch (Exception e) {
            return;
        }
    }

    /**
     * onLoadFinished calls this only after confirming an activity is present, so the message has
     * already been resolved from resources.
     */
    private void showError(String error) {
        errorText.setText(error);
        errorText.setVisibility(View.VISIBLE);
        retryButton.setVisibility(View.VISIBLE);
        retryButton.setEnabled(true);
    }

    /**
     * Hides both the message and the button: once before the first search and again when results
     * arrive.
     */
    private void hideError() {
        errorText.setVisibility(View.GONE);
        retryButton.setVisibility(View.GONE);
    }

	@Override
	public void onLoadFinished() {
        // The error check comes before the activity check, so a failed load tries to show the
        // connection message even when detached; showConnectionError absorbs the failure.
        if (programLoader.getError() != null) {
            showConnectionError();
            return;
        }

        // Without an Activity there is no Context for the message or the adapter.
        if (getActivity() == null) {
            // can't show anything
            return;
        }

        int totalPrograms = programLoader.getPrograms().size();
        // An empty result is shown as a no-results message rather than as an empty list.
        if (totalPrograms == 0) {
            showError(getString(R.string.ricerca_senza_risultati));
            return;
        }

        // no error occurred: we can populate the ListView!
        hideError();

        // The list comes from a static ScheduleLoader call keyed by channel group, not from this
        // loader instance. The same list goes to the detail screen so that item ids index into it.
        final ListaProgrammiTV programs = ScheduleLoader.filterByChannel(channelGroup);
        ProgramListAdapter3 adapter = new ProgramListAdapter3(getActivity(), programs);
        listView.setAdapter(adapter);

        // set listView to the currently airing program
        int currentIndex = ScheduleLoader.currentProgramIndex(programs);
        // Scrolls the list to the index ScheduleLoader computes for the program airing now in the
        // filtered list.
        listView.setSelection(currentIndex);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int positionInList, long positionInProgramList) {
                // The id is the adapter's item id: -1 for a day separator row, otherwise the
                // program's position in the filtered list. For example, the third program has id 2
                // however many separators come before it.
                if (positionInProgramList == -1) {
                    return;
                }
                // The id is passed instead of the row position because separators shift row
                // positions away from program indexes.
                ProgrammaDettaglioActivity2.Companion.start(getActivity(), (int) positionInProgramList, "", programs);
            }
        });
	}
	   @Override
		public void onAttach(Activity activity) {
			super.onAttach(activity);
		}

		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			// Both fields are read only when arguments exist; otherwise they stay null.
			if (getArguments() != null) {
				categoryCode = getArguments().getString("parTipologia");
                channelGroup = getArguments().getString("gruppoCanali");
			}
		}

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container,	Bundle savedInstanceState) {
            View view = inflater.inflate(R.layout.fragment_programmi_tipologia, container, false);

            listView = (ListView) view.findViewById(R.id.listview);
            errorText = (TextView) view.findViewById(R.id.txtErroreConnessione);
            retryButton = (Button) view.findViewById(R.id.btnRiprova);
            // Retry disables itself until showConnectionError enables it again, so repeated quick
            // taps do not start more searches.
            retryButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    Toast.makeText(getActivity(), getString(R.string.caricamento), Toast.LENGTH_SHORT).show();
                    programLoader.search(categoryCode, channelGroup);
                    retryButton.setEnabled(false);
                }
            });
            // The error UI starts hidden and only appears through onLoadFinished.
            hideError();

            SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
            // Each preference defaults to false, so no channels are hidden until the user turns a
            // setting on.
            boolean pref_hide_sky = sharedPrefs.getBoolean("pref_key_hide_sky", false);
            boolean pref_hide_mediasetpremium = sharedPrefs.getBoolean("pref_key_hide_mediasetpremium", false);
            boolean pref_hide_primafila = sharedPrefs.getBoolean("pref_key_hide_primafila", false);
            boolean pref_hide_rsi = sharedPrefs.getBoolean("pref_key_hide_rsi", false);

            // The loader is rebuilt every time the view is created, so preference changes apply on
            // the next view creation. The arguments follow the constructor's order, which differs
            // from the order the preferences are read in.
            programLoader = new ScheduleLoader(getActivity(), pref_hide_mediasetpremium, pref_hide_sky, pref_hide_primafila, pref_hide_rsi);
            programLoader.setListener(this);
            // The listener is set before the search begins, so the completion callback has
            // somewhere to go.
            programLoader.search(categoryCode, channelGroup);

            adManager = new AdController();
            adManager.loadBanner(getActivity(), (LinearLayout) view.findViewById(R.id.adMobView), "programmitipologia");

            return view;
		}

        @Override
        public void onDestroy() {
            // Null when onCreateView never ran.
            if (adManager != null) {
                adManager.destroy();
            }
            super.onDestroy();
        }

        @Override
        public void onPause() {
            // Both helpers may be null if the view was never created.
            if (adManager != null) {
                adManager.pause();
            }
            if (programLoader != null) {
                programLoader.dismissLoading();
            }
            super.onPause();
        }

        @Override
        public void onResume() {
            super.onResume();
            if (adManager != null) {
                adManager.resume();
            }
        }

        @Override
        public void onActivityCreated(Bundle savedInstanceState) {
            super.onActivityCreated(savedInstanceState);
            // Each of the three known category codes logs its own screen name; any other code logs
            // nothing.
            switch (categoryCode) {
                case "f": RemoteLogger.logScreen("film", "Film"); break;
                case "s": RemoteLogger.logScreen("sport", "Sport"); break;
                case "c": RemoteLogger.logScreen("cartoni_animati", "Cartoni Animati"); break;
            }
        }
}
