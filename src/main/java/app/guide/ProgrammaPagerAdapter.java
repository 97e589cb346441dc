/*
 * Supplies a swipeable page per programme in the given list, each a ProgrammaDettaglioFragment
 * that receives its programme under "programmaTV", with page titles formatted from the start
 * times. saveState drops the per-page fragment states the base class keeps under "states", so
 * after restoration pages are rebuilt from getItem.
 */
package app.guide;

import android.app.Fragment;
import android.app.FragmentManager;
import android.content.Context;
import android.os.Bundle;
import android.os.Parcelable;

import androidx.legacy.app.FragmentStatePagerAdapter;

import com.dalleren.guidatv.entities.ProgrammaTV;

import java.util.ArrayList;

import app.guide2.AppUtils;
import model.DayList;

public class ProgrammaPagerAdapter extends FragmentStatePagerAdapter {

    private ArrayList<ProgrammaTV> programmi;

    @SuppressWarnings("unused")
    private int initialPosition;

    /**
     * Used only to format the start times shown as page titles.
     */
    private Context context;
    private DayList stateHolder;

    public ProgrammaPagerAdapter(FragmentManager fm, ArrayList<ProgrammaTV> programmi, int initialPosition, Context context) {

        super(fm);

        stateHolder = new DayList();

        this.programmi = programmi;
        this.initialPosition = initialPosition;
        this.context = context;
    }

    @Override
    public Fragment getItem(int i) {

        Fragment programmaDettaglioFragment = new ProgrammaDettaglioFragment();

        Bundle args = new Bundle();
        args.putParcelable("programmaTV", programmi.get(i));
        programmaDettaglioFragment.setArguments(args);

        return programmaDettaglioFragment;
    }

    @Override
    public int getCount() {

        return programmi.size();
    }

    @Override
    public CharSequence getPageTitle(int position) {

        return AppUtils.formatTime(programmi.get(position).getStartTime(), context);
    }

    @Override
    public Parcelable saveState() {

        Bundle bundle = (Bundle) super.saveState();
        if (bundle != null) {

            // Clearing "states" keeps saved fragment states out of the restore bundle; the rest of
            // the bundle is kept.
            bundle.putParcelableArray("states", null);
        }

        return bundle;
    }
}
