/*
 * Screen for choosing favourite channels: a ViewPager of channel groups, each a grid of
 * checkboxes, plus a button that opens SortingActivity to reorder favourites. When the activity is
 * created it logs a remote event, wires the pager and button, and records how many favourites
 * existed on arrival. Pausing with that recorded count at zero shows a reminder toast. Destroying
 * the view releases the pager adapter.
 */
package app.guide;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.Toast;

import androidx.viewpager.widget.ViewPager;

import app.guide2.FavoriteStore;
import app.guide2.RemoteLogger;

import com.dalleren.guidatv.SortingActivity;
import com.dalleren.guidatv.no.R;

public class FavouritesFragment extends Fragment {
    ViewPager pager;
    FavouritesPagerAdapter pagerAdapter;
    int favouriteCount;
    
    public static FavouritesFragment newInstance() {
        FavouritesFragment fragment = new FavouritesFragment();
        return fragment;
    }

    public FavouritesFragment() {}

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        RemoteLogger.logEvent("seleziona_preferiti", "Seleziona Preferiti");

        // The child fragment manager is used because the pages are fragments nested inside this
        // one.
        pagerAdapter = new FavouritesPagerAdapter(getChildFragmentManager(), getActivity());
        pager = (ViewPager) getView().findViewById(R.id.pager);
        pager.setAdapter(pagerAdapter);

        Button btnOrder = (Button) getView().findViewById(R.id.btnOrder);
        btnOrder.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), SortingActivity.class);
                startActivity(intent);
            }
        });

        // The count is taken once here, so favourites added while on this screen do not change the
        // onPause decision.
        favouriteCount = FavoriteStore.getInstance(getActivity()).getFavouriteIds().size();


    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_seleziona_preferiti, container, false);
        return rootView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // pagerAdapter is null if the view is destroyed before onActivityCreated ran.
        if (pagerAdapter != null ) pagerAdapter.release();
    }

    @Override
    public void onPause() {
        super.onPause();

        if (favouriteCount == 0) {
            // Any exception while showing the toast is swallowed, so a failure there does not
            // interrupt onPause.
            try {
                Toast.makeText(getActivity(), R.string.restart_favourites, Toast.LENGTH_LONG).show();
            } catch (Exception e) {}
        }
    }



}
