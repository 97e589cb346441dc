/*
 * Shows a swipeable pager of program details that starts at a chosen program, with a banner ad and
 * an action bar showing that program's channel logo and day name. The program list and start index
 * live in static fields: newInstance, and onCreate when arguments exist, write them for every
 * instance at once, and onActivityCreated reads whatever was stored last. onActivityCreated builds
 * the ProgrammaPagerAdapter, and each page change derives the action bar icon and title again from
 * the newly selected program. Pause, resume and destroy are forwarded to the AdController created
 * in onCreate.
 */
package app.guide;

import android.app.Fragment;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.viewpager.widget.ViewPager;

import com.dalleren.guidatv.entities.ListaProgrammiTV;
import com.dalleren.guidatv.entities.ProgrammaTV;
import com.dalleren.guidatv.no.R;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import config.AppConfig;
import app.guide2.AdController;
import app.guide2.DateFormatter;
import app.guide2.LogoLoader;

public class ProgramDetailFragment extends Fragment {
    private static ArrayList<ProgrammaTV> programs;
    private static int position = 0;

    ViewPager pager;

    ProgrammaPagerAdapter adapterViewPager;

    AdController adManager;

    public static ProgramDetailFragment newInstance(ListaProgrammiTV programs, int activeIndex) {
        ProgramDetailFragment fragment = new ProgramDetailFragment();

        // ListaProgrammiTV is assigned straight to an ArrayList<ProgrammaTV> field, so it is a
        // subtype of it; no arguments bundle is set here.
        ProgramDetailFragment.programs = programs;
        ProgramDetailFragment.position = activeIndex;

        return fragment;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // With no list, the method stops before the banner, pager and action bar are set up,
        // leaving the inflated layout empty.
        if (programs == null) {
            return;
        }

        // adManager is non-null here because onCreate, which creates it, runs before
        // onActivityCreated.
        adManager.loadBanner(this.getActivity(),
                (LinearLayout) getView().findViewById(R.id.adMobView),
                "programmadettaglio");

        adapterViewPager = new ProgrammaPagerAdapter(getFragmentManager(), programs, position, getActivity());

        pager = getView().findViewById(R.id.pager);
        pager.setAdapter(adapterViewPager);
        // Set after setAdapter so the stored index is resolved against the adapter's pages; the
        // adapter also receives the same index.
        pager.setCurrentItem(position);

        ActionBar abar = ((AppCompatActivity) getActivity()).getSupportActionBar();

        SharedPreferences sharedPref = PreferenceManager.
                getDefaultSharedPreferences(getActivity());
        boolean nightMode = sharedPref.getBoolean("pref_key_night_mode", AppConfig.DEFAULT_NIGHT_MODE);
        LogoLoader iconLoader = new LogoLoader(getActivity(), nightMode);
        Drawable drawable = LogoLoader.buildIcon(getActivity(),
                iconLoader.getLogoUrl(programs.get(position).getIdCanale()), 50);

        abar.setIcon(drawable);

        // Only the date part of getDataInizio is parsed; if it doesn't match yyyy-MM-dd, the title
        // stays as it was.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
        try {
            Date date = sdf.parse(programs.get(position).getDataInizio());
            abar.setTitle(" " + DateFormatter.formatDayName(date));
        } catch (ParseException e) {
            // Impossibile fare nulla
        }

        // gestione del cambio di pagina
        pager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                // The position parameter here shadows the static field, which keeps the starting
                // index and is not updated by swiping.
                ActionBar abar = ((AppCompatActivity) getActivity()).getSupportActionBar();
                SharedPreferences sharedPref = PreferenceManager.
                        getDefaultSharedPreferences(getActivity());
                boolean nightMode = sharedPref.getBoolean("pref_key_night_mode", AppConfig.DEFAULT_NIGHT_MODE);
                LogoLoader iconLoader = new LogoLoader(getActivity(), nightMode);
                // Any failure while building or setting the icon is swallowed, leaving the
                // previous page's icon in place.
                try {
                    Drawable drawable = LogoLoader.buildIcon(getActivity(),
                            iconLoader.getLogoUrl(programs.get(position).getIdCanale()),
                            50);

                    abar.setIcon(drawable);
                } catch (Exception e) {
                }

                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
                try {
                    Date date = sdf.parse(programs.get(position).getDataInizio());
                    abar.setTitle(" " + DateFormatter.formatDayName(date));
                } catch (Exception e) {
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        adManager = new AdController();
        if (getArguments() != null) {
            // Arguments, when present, override what newInstance stored in the static fields.
            position = getArguments().getInt("position");
            programs = (ArrayList) getArguments().getParcelable("listaProgrammi");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_programma_dettaglio, container, false);
    }

    @Override
    public void onDestroy() {
        if (adManager != null) {
            adManager.destroy();
        }
        super.onDestroy();
    }

    @Override
    public void onPause() {
        // Ads are paused before the fragment pauses and resumed after it resumes.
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
