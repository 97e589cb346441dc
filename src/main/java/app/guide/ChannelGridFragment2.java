/*
 * Shows one list of channels as a grid and opens a channel's schedule when a cell is tapped. The
 * list comes in the fragment arguments under "object" and is handed to ChannelGridAdapter. The
 * same list is read again on each click, so a grid position maps to the channel at that index.
 */
package app.guide;

import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;

import com.dalleren.guidatv.CanalePalinsestoActivity;
import com.dalleren.guidatv.entities.ListaCanali;
import com.dalleren.guidatv.no.R;

public class ChannelGridFragment2 extends Fragment {
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_canali_grid, container, false);

        Bundle args = getArguments();
        // Final so the click listener below can capture it. The arguments must be set before the
        // view is created, as getItem in the pager adapter does.
        final ListaCanali channels = args.getParcelable("object");

        GridView gridView = rootView.findViewById(R.id.gridview);
        gridView.setAdapter(new ChannelGridAdapter(getActivity(), channels));
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {

                Intent intent = new Intent(getActivity(), CanalePalinsestoActivity.class);
                // The grid position is used directly as a list index, so the adapter must show the
                // channels in list order.
                intent.putExtra("idCanale", channels.get(position).getId());
                startActivity(intent);
            }
        });

        return rootView;
    }
}
