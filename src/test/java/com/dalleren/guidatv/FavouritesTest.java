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
        DragItemAdapter<Pair<Long, String>, ?> adapter = sortingList(c.get());
        assertEquals(Arrays.asList(1, 5, 41), ids(adapter.getItemList()));
        adapter.changeItemPosition(2, 0); // Boing dragged to the top
        c.pause();
        SortingActivity again = Robolectric.buildActivity(SortingActivity.class).setup().get();
        assertEquals(Arrays.asList(41, 1, 5), ids(sortingList(again).getItemList()));
        for (Integer id : store.getFavouriteIds()) store.remove(id);
        store.save();
    }

    private static DragItemAdapter<Pair<Long, String>, ?> sortingList(SortingActivity a) {
        return ((DragListView) a.findViewById(R.id.drag_list_view)).getAdapter();
    }

    private static List<Integer> ids(List<? extends Pair<? extends Number, ?>> items) {
        List<Integer> l = new ArrayList<>();
        for (Pair<? extends Number, ?> p : items) l.add(p.first.intValue());
        return l;
    }
}
