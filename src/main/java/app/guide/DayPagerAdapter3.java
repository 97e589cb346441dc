/*
 * Supplies a ViewPager with one DayProgramPageFragment per day, counting from today. The
 * constructor works out every page's date and title once, so a pager left open past midnight keeps
 * the earlier dates. getItem builds a new page whose bundle carries the type, date, title and
 * channel group under the keys that the page reads back.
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

import config.AppConfig;
import model.CalendarEntry;
import model.DayList;
import androidx.legacy.app.FragmentStatePagerAdapter;

/**
 * Adapter used by the ViewPager in the DayProgramsFragment.
 */
public class DayPagerAdapter3 extends FragmentStatePagerAdapter {

    /**
     * Filled only in the constructor. getCount returns pageCount, not the list size, so the two
     * must stay equal.
     */
    private DayList pages = new DayList();
    private String type;
	private String channelGroup;

    private int pageCount;

    /**
     * Creates a ViewPager with as many pages as days specified by
     * the app's config.
     */
	public DayPagerAdapter3(FragmentManager fm, String type, String gruppoCanali) {
		super(fm);
        this.type = type;
        this.channelGroup = gruppoCanali;
        this.pageCount = AppConfig.DAYS;
        populateDays(pageCount);
	}

    /**
     * Builds one page entry (date and title) for each day to be shown.
     */
	private void populateDays(int numberOfDays) {
		// Day names are looked up by DAY_OF_WEEK minus one, so the array must hold seven entries
		// starting at Sunday; a Monday has DAY_OF_WEEK 2 and uses index 1.
		String[] giorniSett = AppController.getInstance().getResources().getStringArray(R.array.giorniSett);
		Calendar cal = Calendar.getInstance();
		cal.setTime(new Date());
		// The yyyy-MM-dd form is the date handed to each page; dd/MM appears only in titles.
		DateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
		DateFormat sdf2 = new SimpleDateFormat("dd/MM");
        for (int i=0; i<numberOfDays; i++) {
            String date_show = sdf.format(cal.getTime());
            String day_of_month = sdf2.format(cal.getTime());
            CalendarEntry ce = new CalendarEntry();
            ce.setDate(date_show);
            // The first two pages get the fixed today and tomorrow titles. From i = 2 on, the
            // title is the weekday name plus dd/MM.
            switch (i) {
                case 0:
                    ce.setTitle(AppController.getInstance().getString(R.string.oggi));
                    break;
                case 1:
                    ce.setTitle(AppController.getInstance().getString(R.string.domani));
                    break;
                default:
                    ce.setTitle(giorniSett[cal.get(Calendar.DAY_OF_WEEK)-1] + " " + day_of_month);
                    break;
            }
            pages.add(ce);
            // Calendar.add rolls over month and year ends, so 31/12 plus one day becomes 01/01.
            cal.add(Calendar.DATE, 1);
        }
	}

	@Override
	public Fragment getItem(int position) {
		DayProgramPageFragment fragment = new DayProgramPageFragment();
		Bundle args = new Bundle();
		args.putString("tipo", this.type);
		args.putString("data", pages.get(position).getDate());
        args.putString("dataTitolo", pages.get(position).getTitle());
		args.putString("gruppoCanali", this.channelGroup);
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public int getCount() {
		return pageCount;
	}

	@Override
	public CharSequence getPageTitle(int position) {
        return pages.get(position).getTitle();
	}
}
