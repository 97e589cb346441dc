/*
 * Hosts the day-by-day paging screen for one channel group, with a banner ad. newInstance puts the
 * group name in the arguments and onCreate reads it back. Once the view exists, onActivityCreated
 * logs the screen, loads the banner and attaches a DayPagerAdapter2 built for that group. The
 * banner controller is then paused, resumed and destroyed in step with the fragment's own
 * lifecycle.
 */
package app.guide;

import android.app.Activity;
import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.viewpager.widget.ViewPager;

import com.dalleren.guidatv.AppController;
import com.dalleren.guidatv.no.R;

import app.guide2.AdController;
import app.guide2.RemoteLogger;
import logging.AnalyticsLogger;

public class InOndaFragment extends Fragment {

    AdController adManager;

    // Parametri
    private String groupName;

    // Controlli
    DayPagerAdapter2 pagerAdapter;
    ViewPager pager;

    /**
     * The group is passed in arguments rather than a constructor parameter so it survives the
     * system recreating the fragment.
     */
    public static InOndaFragment newInstance(String groupName) {
        InOndaFragment fragment = new InOndaFragment();
        Bundle args = new Bundle();
        args.putString("gruppoCanali", groupName);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Analytics log
        RemoteLogger.logScreen("inonda_aseguire", "In Onda / A Seguire");

        // Display Google Banner Ad
        adManager = new AdController();
        // getView() is non-null here because onCreateView has already returned the inflated
        // layout.
        adManager.loadBanner(getActivity(), (LinearLayout) getView().findViewById(R.id.adMobView), "inonda");

        // *******************************************
        // Swipe a sinistra/destra
        // *******************************************
        pagerAdapter = new DayPagerAdapter2(getChildFragmentManager(), groupName);
        pager = (ViewPager) getView().findViewById(R.id.pager);
        pager.setAdapter(pagerAdapter);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // Recupera parametri
        if (getArguments() != null) {
            groupName = getArguments().getString("gruppoCanali");
        }

        // Reset della posizione della lista
        // ##############################
        RequestManager.getInstance(AppController.getAppContext());
        RequestManager.setListPosition(0);

    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.fragment_in_onda, container, false);
        return rootView;
    }

    @Override
    public void onDestroy() {
        // adManager is still null if the fragment is destroyed before onActivityCreated has run.
        if (adManager != null) {
            adManager.destroy();
        }
        super.onDestroy();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public void onPause() {
        AnalyticsLogger.log("bannerBiz onPause");
        if (adManager != null) {
            adManager.pause();
        }
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        AnalyticsLogger.log("bannerBiz onResume");
        if (adManager != null) {
            adManager.resume();
        }
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }
}
