/*
 * Shows an EPG timeline grid for one channel group and one day, with a banner ad. The group and
 * day arrive as arguments and are read in onCreate. onCreateView builds the grid, sets a light
 * background if needed, wires up click handling and creates an EpgViewAdapter with the day label.
 * Tapping a channel opens its schedule. Tapping a programme loads that channel's list for the
 * programme's day, and onComplete finds the tapped programme by key and opens the detail screen at
 * that index.
 */
package app.guide;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.dalleren.guidatv.CanalePalinsestoActivity;
import com.dalleren.guidatv.entities.ListaProgrammiTV;
import com.dalleren.guidatv.entities.ProgrammaTV;
import com.dalleren.guidatv.epg.EPG;
import com.dalleren.guidatv.no.R;
import com.dalleren.guidatv.ui.programmadettaglio.ProgrammaDettaglioActivity2;

import java.text.SimpleDateFormat;
import java.util.Date;

import config.AppConfig;
import epgcore.EpgAdapter;
import epgcore.EpgClickListener;
import epgdata.EpgViewAdapter;
import epgmodel.ChannelItem;
import epgmodel.ProgramItem;
import app.guide2.AdController;
import app.guide2.CalendarRepository;
import app.guide2.ProgrammeListLoader;
import app.guide2.RemoteLogger;

public class TimelineFragment extends Fragment implements ProgrammeListLoader.Callback {

    AdController adManager;

    // Parametri
    private String groupName;
    /**
     * The raw day string, turned into a label by CalendarRepository.getDayLabel for the grid
     * adapter.
     */
    private String day;

    // Controlli
    private EPG epg;

    /**
     * Set on each programme tap and read back in onComplete to find the programme in the loaded
     * list. A later tap overwrites it.
     */
    private String programKey;
    /**
     * Replaced on each programme tap, so onComplete checks the error of the most recent loader.
     */
    private ProgrammeListLoader programLoader;

    /**
     * Assigned only after the click listener is set, which is why the listener checks it for null.
     */
    private EpgAdapter epgAdapter;

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @return A new instance of fragment TimelineFragment.
     */
    public static TimelineFragment newInstance(String groupName, String day) {
        TimelineFragment fragment = new TimelineFragment();
        Bundle args = new Bundle();
        args.putString("gruppoCanali", groupName);
        args.putString("giorno", day);
        fragment.setArguments(args);
        return fragment;
    }


    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // Recupera parametri
        if (getArguments() != null) {
            groupName = getArguments().getString("gruppoCanali");
            day = getArguments().getString("giorno");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.activity_timeline, container, false);

        // ###################################
        // Modalità Scura o Chiara
        // ###################################
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
        boolean nightMode = preferences.getBoolean("pref_key_night_mode", AppConfig.DEFAULT_NIGHT_MODE);

        // *******************************************
        // Controlli
        // *******************************************
        epg = rootView.findViewById(R.id.epg);

        if (!nightMode) {
            // Only light mode changes the background; in night mode the grid keeps the background
            // from its layout.
            epg.setBackgroundColor(getResources().getColor(R.color.epg_white_background));
        }

        // *******************************************
        // Listener
        // *******************************************
        epg.setEPGClickListener(new EpgClickListener() {
            @Override
            public void onScrollEnd() {
                epg.setScrollEnabled(true);
            }

            @Override
            public void onChannelClick(int position, ChannelItem channel) {
                Intent channelIntent = new Intent(getActivity(), CanalePalinsestoActivity.class);
                channelIntent.putExtra("idCanale", channel.getId());
                TimelineFragment.this.startActivity(channelIntent);
            }

            @Override
            public void onProgramClick(int channelPosition, int programPosition, ProgramItem program) {
                // Ricavo la data dal timestamp
                Date utcDate = new Date(program.getStartMillis());
                // Formats the start time in the device's default time zone, so this is the local
                // calendar day the programme starts on. This local variable shadows the field of
                // the same name.
                String day = new SimpleDateFormat("yyyy-MM-dd").format(utcDate);

                if (epgAdapter != null) {

                    // Ricavo il canale corrispondente alla posizione verticale
                    ChannelItem channel = epgAdapter.getChannel(channelPosition);

                    // Ricavo l'id del canale
                    int idCanale = channel.getId();

                    // Ricavo la chiave del programma
                    programKey = program.getKey();
                    if (AppConfig.DEBUG) Log.d("TimelineActivity", "keyProgramma: " + programKey);

                    // Reperisce la lista di programmi per il canale e il giorno corrispondenti al pulsante selezionato
                    programLoader = new ProgrammeListLoader(getActivity());
                    // This fragment receives onComplete when the load ends.
                    programLoader.setListener(TimelineFragment.this);
                    programLoader.load(idCanale, day);
                }
            }
        });

        // Caricamento dati
        String dataItaliano = CalendarRepository.getDayLabel(day);
        epgAdapter = new EpgViewAdapter(getActivity(), epg, groupName, dataItaliano);

        // Log di analytics
        RemoteLogger.logScreen("timeline", "Timeline");

        // Display Google Banner Ad; the banner of an earlier view of this fragment goes first
        if (adManager != null) adManager.destroy();
        adManager = new AdController();
        adManager.loadBanner(getActivity(), (LinearLayout) rootView.findViewById(R.id.adMobView), "timeline");

        return rootView;
    }

    @Override
    public void onDestroy() {
        if (adManager != null) {
            adManager.destroy();
        }
        super.onDestroy();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public void onPause() {
        if (adManager != null) {
            adManager.pause();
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
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onComplete() {
        // A non-null error ends the tap with no visible result.
        if (programLoader.getError() == null) {

            // Chiamata in OK
            ListaProgrammiTV programmi = ProgrammeListLoader.getProgrammeList();
            if (programmi != null) {

                // A linear search for the first programme whose key equals programKey. indice
                // stays -1 if none matches; a match at the third entry gives 2.
                int indice = -1;
                int i = 0;
                for (ProgrammaTV programma : programmi) {
                    if ((programma.getKey().equals(programKey))) {
                        indice = i;
                        break;
                    }
                    i++;
                }
                if (indice != -1) {
                    // The detail screen receives the whole day's list together with the index of
                    // the tapped programme.
                    ProgrammaDettaglioActivity2.Companion.start(getActivity(), indice, "", programmi);

                } else {
                    // A key that is not found is only logged, and nothing opens.
                    Log.e("TimelineFragment", "Errore keyProgramma " + programKey + " non trovato");
                }
            }

        }
    }
}
