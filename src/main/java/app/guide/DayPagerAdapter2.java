/*
 * Feeds a two-page pager: getItem builds a new ProgramListFragment2 for each position and passes
 * it the page index and the channel group given to the constructor, while getPageTitle maps index
 * 0 and 1 to string resources and any other index to an empty title.
 */
package app.guide;

import android.app.Fragment;
import android.app.FragmentManager;
import android.content.Context;
import android.os.Bundle;

import com.dalleren.guidatv.AppController;
import com.dalleren.guidatv.no.R;

import androidx.legacy.app.FragmentStatePagerAdapter;

public class DayPagerAdapter2 extends FragmentStatePagerAdapter {
    private FragmentManager fragmentManager;
    private int pageCount;
    private String channelGroup;

    private Context appContext;

    public DayPagerAdapter2(FragmentManager fragmentManager, String channelGroup) {
        super(fragmentManager);

        this.fragmentManager = fragmentManager;
        // The count is fixed at 2, matching the two titled cases in getPageTitle; raising it alone
        // would give pages with empty titles.
        pageCount = 2;
        this.channelGroup = channelGroup;

        appContext = AppController.getInstance().getApplicationContext();
    }


    @Override
    public Fragment getItem(int position) {
        Fragment fragment = new ProgramListFragment2();
        Bundle bundle = new Bundle();
        // These keys are read back in ProgramListFragment2.onCreateView, so both sides must change
        // together.
        bundle.putInt("indicePagina", position);
        bundle.putString("gruppoCanali", channelGroup);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public int getCount() {
        return pageCount;
    }

    @Override
    public CharSequence getPageTitle(int position) {

        switch (position) {
            case 0:
                return appContext.getString(R.string.title_inOnda);

            case 1:
                return appContext.getString(R.string.title_aseguire);

            default:
                return "";
        }
    }
}
