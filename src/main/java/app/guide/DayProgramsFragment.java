/*
 * Hosts a ViewPager of per-day program pages for one data source and channel group, which
 * newInstance writes into the arguments and onCreate reads back. Work that needs the view happens
 * in onActivityCreated, after onCreateView has inflated the layout. It logs the screen, builds the
 * pager adapter on the child fragment manager and loads a banner, which then follows pause, resume
 * and destroy.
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

import com.dalleren.guidatv.no.R;

import app.guide2.AdController;
import app.guide2.RemoteLogger;

public class DayProgramsFragment extends Fragment {
	private String dataSource;
	private String channelGroup;
	DayPagerAdapter3 pagerAdapter;
	ViewPager pager;

    AdController adManager;

	public static DayProgramsFragment newInstance(String fonteDati, String gruppoCanali) {
		DayProgramsFragment fragment = new DayProgramsFragment();
		Bundle args = new Bundle();
		args.putString("fonteDati", fonteDati);
        args.putString("gruppoCanali", gruppoCanali);
		fragment.setArguments(args);
		return fragment;
	}

	public DayProgramsFragment() {
		// Required empty public constructor
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// Data sources 1 and 2 each log their own screen, and other values log nothing. The same
		// string becomes the page type that each page switches on.
		switch (dataSource) {
			case "1":
				RemoteLogger.logScreen("prima_serata", "Prima Serata");
				break;
			case "2":
				RemoteLogger.logScreen("seconda_serata", "Seconda Serata");
				break;
		}

		// The child fragment manager makes the page fragments belong to this fragment rather than
		// to the activity.
		pagerAdapter = new DayPagerAdapter3(getChildFragmentManager(), dataSource, channelGroup);

        // getView is available here because onCreateView has already returned the inflated layout.
        pager = (ViewPager) getView().findViewById(R.id.pager);
        pager.setAdapter(pagerAdapter);

        adManager = new AdController();
        adManager.loadBanner(getActivity(), (LinearLayout) getView().findViewById(R.id.adMobView), "programmipergiorno");
	}
	   @Override
		public void onAttach(Activity activity) {
			super.onAttach(activity);
		}

		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			if (getArguments() != null) {
				dataSource = getArguments().getString("fonteDati");
                channelGroup = getArguments().getString("gruppoCanali");
			}
		}

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container,	Bundle savedInstanceState) {
            View view = inflater.inflate(R.layout.fragment_programmi_per_giorno, container, false);
			return view;
		}

        @Override
        public void onDestroy() {
            // Null if onActivityCreated never ran.
            if (adManager != null) {
                adManager.destroy();
            }
            super.onDestroy();
        }

        @Override
        public void onPause() {
            if (adManager != null) {
                adManager.pause();
            }
            super.onPause();
        }

        @Override
        public void onResume() {
            super.onResume();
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
