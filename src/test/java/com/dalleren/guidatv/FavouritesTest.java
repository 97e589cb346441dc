package com.dalleren.guidatv;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.widget.CheckBox;
import android.widget.GridView;
import android.widget.ListAdapter;

import androidx.core.util.Pair;
import androidx.viewpager.widget.ViewPager;

import com.dalleren.guidatv.no.R;
import com.woxthebox.draglistview.DragItemAdapter;
import com.woxthebox.draglistview.DragListView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import app.guide.FavouritesFragment;
import app.guide2.FavoriteStore;
import stub.ScheduleServer;
import testsupport.Wait;

@RunWith(RobolectricTestRunner.class)
public class FavouritesTest {

    @BeforeClass
    public static void server() {
        ScheduleServer.start();
    }

    @Test
    public void checkboxAddsAndRemovesAFavouriteAndOrderOpensSorting() {
        SearchTest.loadChannels();
        Activity a = Robolectric.buildActivity(Activity.class).setup().get();
        FavouritesFragment f = FavouritesFragment.newInstance();
        a.getFragmentManager().beginTransaction().add(android.R.id.content, f).commitNow();
        ViewPager pager = f.getView().findViewById(R.id.pager);
        Wait.until(() -> pager.findViewById(R.id.gridview) != null);
        ListAdapter grid = ((GridView) pager.findViewById(R.id.gridview)).getAdapter();
        CheckBox box = grid.getView(0, null, null).findViewById(R.id.grid_item_checkBox);
        int id = (int) grid.getItemId(0);
        FavoriteStore store = FavoriteStore.getInstance(a);
        box.performClick();
        assertTrue(store.isFavourite(id));
        box.performClick();
        assertFalse(store.isFavourite(id));
        f.getView().findViewById(R.id.btnOrder).performClick();
        assertEquals(SortingActivity.class.getName(),
                shadowOf(a).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void sortingListsTheStoredOrderAndSavesTheNewOneOnPause() {
        SearchTest.loadChannels();
        ActivityController<SortingActivity> c = Robolectric.buildActivity(SortingActivity.class);
        FavoriteStore store = FavoriteStore.getInstance(c.get());
        for (Integer id : store.getFavouriteIds()) store.remove(id);
        store.add(5, 5);
        store.add(1, 1);
        store.add(41, 40);
        store.save();
        c.setup();
        DragListView list = c.get().findViewById(R.id.drag_list_view);
        DragItemAdapter<Pair<Long, String>, ?> adapter = list.getAdapter();
        assertEquals(Arrays.asList(1L, 5L, 41L), ids(adapter.getItemList()));
        adapter.changeItemPosition(2, 0); // Boing dragged to the top
        c.pause();
        List<Long> saved = new ArrayList<>();
        for (Pair<Integer, Integer> p : store.getOrderedFavourites()) saved.add((long) p.first);
        assertEquals(Arrays.asList(41L, 1L, 5L), saved);
        for (long id : saved) store.remove((int) id);
        store.save();
    }

    private static List<Long> ids(List<Pair<Long, String>> items) {
        List<Long> l = new ArrayList<>();
        for (Pair<Long, String> p : items) l.add(p.first);
        return l;
    }
}
