/*
 * Supplies one ProgramListFragment page per day for a single channel, starting from today. The
 * constructor builds the list of days once, each with a query date and a tab title. getItem and
 * getPageTitle then just look up that precomputed entry. The page count is fixed at
 * AppConfig.DAYS.
 */
package app.guide;

import android.app.Fragment;
import android.app.FragmentManager;
import android.os.Bundle;

import com.dalleren.guidatv.AppController;
import com.dalleren.guidatv.no.R;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import androidx.legacy.app.FragmentStatePagerAdapter;
import config.AppConfig;
import model.CalendarEntry;
import model.DayList;

public class DayPagerAdapter extends FragmentStatePagerAdapter {
    private DayList days = new DayList();
    private int pageCount;

    private int channelId;

    public DayPagerAdapter(FragmentManager fm, int channelId) {
        super(fm);
        this.channelId = channelId;
        pageCount = AppConfig.DAYS;
        populateDays(pageCount);
    }

    /**
     * Dates come from the device clock and default locale at construction, so titles do not move
     * forward if the adapter outlives midnight.
     */
    private void populateDays(int numberOfDays) {

        String[] giorni = AppController.getInstance().getResources().getStringArray(R.array.giorniSett);
        String pattern = "yyyy-MM-dd";
        String titlePattern = "dd/MM";

        Calendar calendar = Calendar.getInstance();
        calendar.setTime(new Date());

        DateFormat dfGiorni = new SimpleDateFormat(pattern);
        DateFormat dfTitolo = new SimpleDateFormat(titlePattern);

        // Each pass formats the current day as yyyy-MM-dd for loading and as dd/MM for the title.
        // It then advances the calendar one day, which also crosses month and year boundaries.
        for (int i=0; i<numberOfDays; i++) {
            String mDay = dfGiorni.format(calendar.getTime());
            String mDayTitle = dfTitolo.format(calendar.getTime());
            CalendarEntry date = new CalendarEntry();
            date.setDate(mDay);

            // oggi e domani vengono indicati come tali
            switch (i) {
                case 0:
                    date.setTitle(AppController.getInstance().getString(R.string.oggi));
                    break;
                case 1:
                    date.setTitle(AppController.getInstance().getString(R.string.domani));
                    break;
                default:
                    // From the third day on, the title is a weekday name plus dd/MM. DAY_OF_WEEK
                    // runs from 1 (Sunday) to 7, so a Wednesday gives 4 and picks giorni[3].
                    date.setTitle(giorni[calendar.get(Calendar.DAY_OF_WEEK)-1] + " " + mDayTitle);
            }

            days.add(date);

            // vado al giorno successivo
            calendar.add(Calendar.DAY_OF_MONTH, 1);
        }
    }

    @Override
    public Fragment getItem(int position) {
        // A new fragment is made on each request. Its channel, date and title travel as the
        // canale, data and dataTitolo arguments that ProgramListFragment reads.
        Fragment f = new ProgramListFragment();

        Bundle prm = new Bundle();
        prm.putInt("canale", channelId);
        prm.putString("data", days.get(position).getDate());
        prm.putString("dataTitolo", days.get(position).getTitle());
        f.setArguments(prm);

        return f;
    }

    @Override
    public int getCount() {
        return pageCount;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return days.get(position).getTitle();
    }


}
