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
import org.robolectric.shadows.ShadowToast;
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

    private static final int ROWS = 5;

    @Test
    public void start() {
        ScheduleServer.start();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        Spinner groups = activity.findViewById(R.id.group_spinner);
        Wait.until(() -> groups.getAdapter() != null);
        System.out.println("Channel groups: " + groups.getAdapter().getCount() + ", shown: " + groups.getSelectedItem());

        ListView drawer = activity.findViewById(R.id.left_drawer);
        for (int entry = 0; entry < drawer.getCount(); entry++) {
            drawer.performItemClick(null, entry, entry);
            shadowOf(Looper.getMainLooper()).idle();
            View screen = activity.findViewById(R.id.drawer_layout);
            try {
                Wait.until(() -> !loading(screen));
            } catch (AssertionError e) {
                System.out.println("(still loading)");
            }
            System.out.println("\n== " + activity.getTitle());
            print(screen);
            if (ShadowToast.getLatestToast() != null) {
                System.out.println("  toast: " + ShadowToast.getTextOfLatestToast());
                ShadowToast.reset();
            }
        }
        ScheduleServer.stop();
    }

    /** A shown list without rows or error yet, an empty pager, or an EPG without data or message. */
    private static boolean loading(View v) {
        if (!v.isShown() || v.getId() == R.id.left_drawer) return false;
        if (v instanceof AbsListView && ((AbsListView) v).getAdapter() == null) {
            View error = ((View) v.getParent()).findViewById(R.id.txtErroreConnessione);
            return error == null || error.getVisibility() != View.VISIBLE;
        }
        if (v instanceof ViewPager && ((ViewPager) v).getAdapter() != null && ((ViewPager) v).getAdapter().getCount() == 0) return true;
        if (v instanceof EPG) return ReflectionHelpers.getField(v, "adapter") == null && ReflectionHelpers.getField(v, "message") == null;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                if (loading(((ViewGroup) v).getChildAt(i))) return true;
            }
        }
        return false;
    }

    private static void print(View v) {
        if (!v.isShown() || v.getId() == R.id.left_drawer) return;
        if (v.getId() == R.id.txtErroreConnessione || v.getId() == R.id.no_notifiche) {
            System.out.println("  message: " + ((TextView) v).getText());
        } else if (v instanceof ViewPager && ((ViewPager) v).getAdapter() != null) {
            StringBuilder pages = new StringBuilder();
            for (int i = 0; i < ((ViewPager) v).getAdapter().getCount(); i++) {
                pages.append(i == 0 ? "" : ", ").append(((ViewPager) v).getAdapter().getPageTitle(i));
            }
            System.out.println("  pages: " + pages);
        } else if (v instanceof AbsListView && ((AbsListView) v).getAdapter() != null) {
            AbsListView list = (AbsListView) v;
            System.out.println("  list, " + list.getCount() + " rows:");
            for (int i = 0; i < Math.min(ROWS, list.getCount()); i++) {
                System.out.println("    " + text(list.getAdapter().getView(i, null, list)));
            }
            return;
        } else if (v instanceof EPG) {
            EpgAdapter epg = ReflectionHelpers.getField(v, "adapter");
            System.out.println("  timeline: " + (epg == null ? ReflectionHelpers.getField(v, "message") : epg.getChannelCount() + " channels"));
            for (int c = 0; epg != null && c < Math.min(ROWS, epg.getChannelCount()); c++) {
                System.out.println("    " + epg.getChannel(c).getName() + ": " + epg.getPrograms(c).size() + " programmes");
            }
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                print(((ViewGroup) v).getChildAt(i));
            }
        }
    }

    /** The texts (and logo descriptions) of a row, joined. */
    private static String text(View v) {
        if (v.getVisibility() != View.VISIBLE) return "";
        if (v instanceof TextView) return ((TextView) v).getText() + " | ";
        if (v instanceof ImageView && v.getContentDescription() != null) return "[" + v.getContentDescription() + "] ";
        StringBuilder b = new StringBuilder();
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                b.append(text(((ViewGroup) v).getChildAt(i)));
            }
        }
        return b.toString();
    }
}
