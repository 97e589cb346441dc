/*
 * Shows one group of channels as a favourites grid with checkboxes. It unpacks the ListaCanali
 * that FavouritesPagerAdapter stored under the key "object" and binds it through
 * FavouriteChannelAdapter.
 */
package app.guide;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;

import com.dalleren.guidatv.entities.ListaCanali;
import com.dalleren.guidatv.no.R;

public class ChannelGridFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_seleziona_preferiti_grid, container, false);

        // Arguments are required; without them prm is null and the getParcelable call fails.
        Bundle prm = getArguments();
        ListaCanali channels = prm.getParcelable("object");

        GridView gridview = (GridView) rootView.findViewById(R.id.gridview);

        FavouriteChannelAdapter gridViewAdapter = new FavouriteChannelAdapter(getActivity(), channels);
        gridview.setAdapter(gridViewAdapter);

        return rootView;
    }
}
