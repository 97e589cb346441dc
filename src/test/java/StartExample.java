/*
 * Drives the whole app once and prints what it shows rather than asserting anything. It starts
 * ScheduleServer, builds MainActivity under Robolectric, waits for the channel-group spinner, and
 * then clicks every drawer entry in turn. After each click it idles the main looper, waits until
 * loading finds nothing pending, and has print walk the visible view tree. loading and print read
 * EPG's private adapter and message fields by name through ReflectionHelpers, and text flattens
 * one list row into a line.
 */
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.dalleren.guidatv.MainActivity;
import com.dalleren.guidatv.epg.EPG;
import com.dalleren.guidatv.no.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import epgcore.EpgAdapter;
import stub.ScheduleServer;
import testsupport.Wait;

/**
 * The start example (mvn -B test -Dtest=StartExample): runs the schedule server stand-in, starts
 * MainActivity under Robolectric, opens each drawer entry and prints what the screen shows.
 */
@RunWith(RobolectricTestRunner.class)
public class StartExample {

    @Test
    public void start() {
        ScheduleServer.start();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        Spinner groups = activity.findViewById(R.id.group_spinner);
        Wait.until(() -> groups.getAdapter() != null);
        System.out.println("Channel group: " + groups.getSelectedItem());
        ListView drawer = activity.findViewById(R.id.left_drawer);
        for (int entry = 0; entry < drawer.getCount(); entry++) {
            // Passes no view, with the position doubling as the id.
            drawer.performItemClick(null, entry, entry);
            // Runs the work that the click posted to the main looper, such as fragment changes,
            // before the screen is inspected.
            shadowOf(Looper.getMainLooper()).idle();
            View screen = activity.findViewById(R.id.drawer_layout);
            // Waits while loading still reports a list, pager or timeline without content.
            Wait.until(() -> !loading(screen));
            System.out.println("\n== " + activity.getTitle());
            print(screen);
        }
        ScheduleServer.stop();
    }

    /** A list with neither rows nor message yet, an empty pager, an EPG without data or message. */
    private static boolean loading(View v) {
        // Hidden views and the drawer list itself never count as loading.
        if (!v.isShown() || v.getId() == R.id.left_drawer) return false;
        if (v instanceof AbsListView && ((AbsListView) v).getAdapter() == null) {
            // A list without an adapter counts as loading unless the error text in its parent is
            // shown.
            return !((View) v.getParent()).findViewById(R.id.txtErroreConnessione).isShown();
        }
        // A pager with an adapter but no pages yet counts as loading.
        if (v instanceof ViewPager && ((ViewPager) v).getAdapter() != null) return ((ViewPager) v).getAdapter().getCount() == 0;
        // A timeline counts as loading until either setAdapter or setMessage has run.
        if (v instanceof EPG) return ReflectionHelpers.getField(v, "adapter") == null && ReflectionHelpers.getField(v, "message") == null;
        // The loop condition checks for ViewGroup, so a leaf view ends the search with false.
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            if (loading(((ViewGroup) v).getChildAt(i))) return true;
        }
        return false;
    }

    /** Pager titles, list rows (the first five), messages and the timeline's size. */
    private static void print(View v) {
        if (!v.isShown() || v.getId() == R.id.left_drawer) return;
        if (v.getId() == R.id.txtErroreConnessione || v.getId() == R.id.no_notifiche) {
            System.out.println("  message: " + ((TextView) v).getText());
        } else if (v instanceof ViewPager && ((ViewPager) v).getAdapter() != null) {
            StringBuilder pages = new StringBuilder("  pages:");
            for (int i = 0; i < ((ViewPager) v).getAdapter().getCount(); i++) {
                pages.append(' ').append(((ViewPager) v).getAdapter().getPageTitle(i));
            }
            System.out.println(pages);
        } else if (v instanceof AbsListView && ((AbsListView) v).getAdapter() != null) {
            AbsListView list = (AbsListView) v;
            System.out.println("  list, " + list.getCount() + " rows:");
            // Prints at most five rows, each built fresh through getView with no recycled view.
            for (int i = 0; i < Math.min(5, list.getCount()); i++) {
                System.out.println("    " + text(list.getAdapter().getView(i, null, list)));
            }
            // A list's children are not visited, since its rows were already printed.
            return;
        } else if (v instanceof EPG) {
            EpgAdapter epg = ReflectionHelpers.getField(v, "adapter");
            // Without an adapter, this prints the message, or null if none is set.
            System.out.println("  timeline: " + (epg == null ? ReflectionHelpers.getField(v, "message") : epg.getChannelCount() + " channels"));
        }
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            print(((ViewGroup) v).getChildAt(i));
        }
    }

    /** A row's texts and logo descriptions. */
    private static String text(View v) {
        // Non-visible views add nothing to the line.
        if (v.getVisibility() != View.VISIBLE) return "";
        // Each text ends with " | ", so a row with a title and a time prints as "Film | 20:30 | ".
        if (v instanceof TextView) return ((TextView) v).getText() + " | ";
        if (v instanceof ImageView && v.getContentDescription() != null) return "[" + v.getContentDescription() + "] ";
        StringBuilder b = new StringBuilder();
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            b.append(text(((ViewGroup) v).getChildAt(i)));
        }
        return b.toString();
    }
}
