/*
 * Shows one channel's programmes for one day, loading them through ProgrammeListLoader and hearing
 * back through its Callback. onCreateView reads the channel, date and title arguments set by
 * DayPagerAdapter, wires the views and starts the first load. onComplete then either reveals the
 * error text and retry button or fills the list. The retry button disables itself until the next
 * onComplete re-enables it, and onDestroyView resets the loader.
 */
package app.guide;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import app.guide2.DateFormatter;
import app.guide2.ProgrammeListLoader;

import com.dalleren.guidatv.entities.ListaProgrammiTV;
import com.dalleren.guidatv.no.R;
import com.dalleren.guidatv.ui.programmadettaglio.ProgrammaDettaglioActivity2;

public class ProgramListFragment extends Fragment implements ProgrammeListLoader.Callback {
    private String date;
    private String dateTitle;
    private int channelId;

    private ProgrammeListLoader loader;
    private ListView listView;
    private TextView errorText;
    private Button retryButton;

    @Override
    public void onComplete() {
        // Re-enabled on every completion, success or error, so a retry cannot be started again
        // while one is still pending.
        retryButton.setEnabled(true);

        if (loader.getError() != null) {
            errorText.setVisibility(View.VISIBLE);
            retryButton.setVisibility(View.VISIBLE);
            return;
        }

        errorText.setVisibility(View.GONE);
        retryButton.setVisibility(View.GONE);


        // The list comes from the static getProgrammeList accessor, not from this loader instance.
        final ListaProgrammiTV programmes = ProgrammeListLoader.getProgrammeList();

            listView.setAdapter(new ProgramListAdapter(getActivity(), programmes));
            // Scrolls so that the programme chosen by DateFormatter.findCurrentIndex is shown
            // first.
            int pos = DateFormatter.findCurrentIndex(programmes);
            listView.setSelection(pos);

            // on item click
            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> listView, View itemView, int position, long id) {
                    // The detail screen receives the whole list plus the tapped position and the
                    // day title.
                    ProgrammaDettaglioActivity2.Companion.start(getActivity(), position, dateTitle, programmes);
                }
            });
    }

    public ProgramListFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_canale_palinsesto_page, container, false);


        Bundle prm = getArguments();

        listView = (ListView)rootView.findViewById(R.id.listview);
        errorText = (TextView) rootView.findViewById(R.id.txtErroreConnessione);
        errorText.setVisibility(View.GONE);

        //--- btnRiprova ---
        retryButton = (Button) rootView.findViewById(R.id.btnRiprova);
        retryButton.setVisibility(View.GONE);
        // The listener uses loader, which is assigned further down. A tap can only happen after
        // onCreateView has returned, when loader is set.
        retryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // try again
                loader.load(channelId, date);

                retryButton.setEnabled(false);
            }
        });

        channelId = prm.getInt("canale");
        date = prm.getString("data");
        dateTitle = prm.getString("dataTitolo");

        loader = new ProgrammeListLoader(null);
        loader.setListener(this);
        loader.load(channelId, date);

        return rootView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (loader != null) {
            loader.reset();
        }
    }




}
