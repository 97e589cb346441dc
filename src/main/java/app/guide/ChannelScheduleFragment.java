/*
 * Hosts one channel's schedule as a day-by-day ViewPager with a banner ad underneath. newInstance
 * stores the channel id in the arguments and onCreate reads it back. onActivityCreated runs once
 * the view exists; it builds the DayPagerAdapter and loads the banner. The remaining lifecycle
 * callbacks forward pause, resume and destroy to the ad controller.
 */
package app.guide;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.viewpager.widget.ViewPager;

import app.guide2.AdController;

import com.dalleren.guidatv.no.R;

public class ChannelScheduleFragment extends Fragment {
    ViewPager pager;
    DayPagerAdapter pagerAdapter;
    private int channelId;

    AdController adManager;

    /**
     * Use this factory rather than the constructor, because onCreate looks for the id only under
     * the key idCanale.
     */
    public static ChannelScheduleFragment newInstance(int channelId) {
        ChannelScheduleFragment f = new ChannelScheduleFragment();
        Bundle args = new Bundle();
        args.putInt("idCanale", channelId);
        f.setArguments(args);
        return f;
    }

    public ChannelScheduleFragment() {
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        pagerAdapter = new DayPagerAdapter(getFragmentManager(), channelId);
        pager = (ViewPager) getView().findViewById(R.id.pager);
        pager.setAdapter(pagerAdapter);

        adManager = new AdController();
        adManager.loadBanner(getActivity(), (LinearLayout)getView().findViewById(R.id.adMobView), "canalepalinsesto");

    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Without arguments, channelId keeps its default of 0.
        if (getArguments() != null) {
            channelId = getArguments().getInt("idCanale");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_canale_palinsesto, container, false);
        return rootView;
    }

    @Override
    public void onDestroy() {
        // adManager is created only in onActivityCreated, so these callbacks check that it is not
        // still null.
        if (adManager!=null) adManager.destroy();
        super.onDestroy();
    }

    @Override
    public void onPause() {
        if (adManager!=null) adManager.pause();
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        if (adManager!=null) adManager.resume();
    }
}
