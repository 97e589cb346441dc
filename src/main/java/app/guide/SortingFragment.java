/*
 * Lets the user reorder favourite channels by dragging. onCreateView turns FavoriteStore's ordered
 * favourites into (id, name) pairs, looking up each name in ChannelRepository. It hands that list
 * to FavoritesDragAdapter inside a vertical DragListView. onPause passes the same list to
 * FavoriteStore.saveOrder, so whatever order it holds at pause time is stored.
 */
package app.guide;

import android.app.Fragment;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.LinearLayoutManager;

import app.guide2.ChannelRepository;
import app.guide2.FavoriteStore;

import com.dalleren.guidatv.entities.Canale;
import com.dalleren.guidatv.no.R;
import com.woxthebox.draglistview.DragListView;

import androidx.core.util.Pair;

import java.util.ArrayList;

public class SortingFragment extends Fragment {

    private ArrayList<Pair<Long, String>> items;

    private DragListView dragList;

    public static SortingFragment newInstance() {
        SortingFragment fragment = new SortingFragment();
        return fragment;
    }

    public SortingFragment() {
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_sorting, container, false);

        dragList = (DragListView) view.findViewById(R.id.drag_list_view);

        dragList.setDragListListener(new DragListView.DragListListener() {
            @Override
            public void onItemDragStarted(int position) {
            }
            @Override
            public void onItemDragging(int itemPosition, float x, float y) {
            }
            @Override
            public void onItemDragEnded(int fromPosition, int toPosition) {
            }
        });

        ChannelRepository channelsRepository = ChannelRepository.getInstance(this.getActivity());

        items = new ArrayList<>();
        FavoriteStore favoritesManager = FavoriteStore.getInstance(getActivity());

        // Each pair from getOrderedFavourites has the channel id first. The id is widened to long
        // because items holds Long ids, so 42 becomes 42L.
        for (Pair<Integer, Integer> pair : favoritesManager.getOrderedFavourites()) {
            int id = pair.first;
            Canale canale = channelsRepository.getChannel(id);

            // i canali non trovati vengono saltati
            if (canale != null) {
                String name = canale.getName();
                items.add(new Pair<>((long) id, name));
            }
        }

        dragList.setLayoutManager(new LinearLayoutManager(getActivity()));
        // The adapter receives items itself, the same list that onPause later saves, with
        // image_drag as the drag handle view id.
        FavoritesDragAdapter listAdapter = new FavoritesDragAdapter(items, R.layout.list_item, R.id.image_drag, false, getActivity());
        dragList.setAdapter(listAdapter, true);

        // Dragging is limited to vertical movement, matching the linear list.
        dragList.setCanDragHorizontally(false);
        return view;
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Saves on every pause rather than on an explicit confirmation, so simply leaving the
        // screen keeps the new order.
        final FavoriteStore favoritesManager = FavoriteStore.getInstance(getActivity());
        favoritesManager.saveOrder(items);
    }

}
