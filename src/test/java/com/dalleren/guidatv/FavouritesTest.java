/*
 * Drives the favourites screen and the sorting screen on the schedule server's channel list and
 * checks what FavoriteStore writes to preferences. The first test ticks a grid checkbox twice,
 * reads back the stored string and then follows the order button. The second stores three
 * favourites, lets SortingActivity list them and drags one to the top. Both empty the shared
 * singleton store in finally so its favourites never leak into other tests.
 */
package com.dalleren.guidatv;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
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
import org.robolectric.util.ReflectionHelpers;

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
        // Waits for the channel list first so the grid has channels to show.
        Wait.channels();
        Activity a = Robolectric.buildActivity(Activity.class).setup().get();
        FavouritesFragment f = FavouritesFragment.newInstance();
        // commitNow attaches the fragment synchronously, so its view exists on the next line.
        a.getFragmentManager().beginTransaction().add(android.R.id.content, f).commitNow();
        ViewPager pager = f.getView().findViewById(R.id.pager);
        Wait.until(() -> pager.findViewById(R.id.gridview) != null);
        ListAdapter grid = ((GridView) pager.findViewById(R.id.gridview)).getAdapter();
        // The checkbox in the grid's first cell.
        CheckBox box = grid.getView(0, null, null).findViewById(R.id.grid_item_checkBox);
        FavoriteStore store = FavoriteStore.getInstance(a);
        // the default preferences of the store's context (its first test's application)
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ReflectionHelpers.<Context>getField(store, "context"));
        try {
            box.performClick();
            assertEquals("1:1", prefs.getString("preferiti", null)); // Rai 1, its number as order, saved at once
            // A second click removes the favourite and leaves an empty string, not a missing key.
            box.performClick();
            assertEquals("", prefs.getString("preferiti", null));
        } finally {
            clear(store);
        }
        f.getView().findViewById(R.id.btnOrder).performClick();
        assertEquals(SortingActivity.class.getName(),
                shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        // its pages leave with the screen
        a.getFragmentManager().beginTransaction().remove(f).commitNow();
        assertTrue(a.getFragmentManager().getFragments().isEmpty());
    }

    @Test
    public void sortingListsTheStoredOrderAndSavesTheNewOneOnPause() {
        Wait.channels();
        ActivityController<SortingActivity> c = Robolectric.buildActivity(SortingActivity.class);
        // The store is taken from the controller's activity before setup, so the favourites are in
        // place when the activity is created and lists them.
        FavoriteStore store = FavoriteStore.getInstance(c.get());
        clear(store);
        try {
            store.add(5, 5);
            store.add(1, 1);
            store.add(41, 40);
            // save writes the list to preferences so SortingActivity can read the stored order.
            store.save();
            c.setup();
            DragItemAdapter<Pair<Long, String>, ?> adapter = sortingList(c.get());
            // Listed by the second number passed to add, not by insertion order: 1, 5, then 41
            // with order 40.
            assertEquals(Arrays.asList(1, 5, 41), ids(adapter.getItemList()));
            adapter.changeItemPosition(2, 0); // Boing dragged to the top
            // Pausing saves the new order, so a fresh SortingActivity lists 41 first.
            c.pause();
            SortingActivity again = Robolectric.buildActivity(SortingActivity.class).setup().get();
            assertEquals(Arrays.asList(41, 1, 5), ids(sortingList(again).getItemList()));
        } finally {
            clear(store);
        }
    }

    /**
     * Removes every favourite and saves, so the stored preferences are emptied as well as the
     * store in memory.
     */
    private static void clear(FavoriteStore store) {
        for (Integer id : store.getFavouriteIds()) store.remove(id);
        store.save();
    }

    private static DragItemAdapter<Pair<Long, String>, ?> sortingList(SortingActivity a) {
        return ((DragListView) a.findViewById(R.id.drag_list_view)).getAdapter();
    }

    /**
     * The first item of each pair, a numeric id, as an int.
     */
    private static List<Integer> ids(List<? extends Pair<? extends Number, ?>> items) {
        List<Integer> l = new ArrayList<>();
        for (Pair<? extends Number, ?> p : items) l.add(p.first.intValue());
        return l;
    }
}
