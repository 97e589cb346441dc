/*
 * Turns the channel groups known to ChannelRepository into pager pages, one ChannelGridFragment
 * per group. The adapter registers itself as a repository listener and asks for a refresh. Until
 * onFavouritesChanged fires, titles is null and the page count is 0. Each callback replaces the
 * title list, drops the favourites group and tells the pager to rebuild. release hands teardown to
 * the repository and is called from FavouritesFragment.onDestroyView.
 */
package app.guide;

import android.app.Fragment;
import android.app.FragmentManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;

import app.guide2.ChannelRepository;

import com.dalleren.guidatv.entities.ListaCanali;
import com.dalleren.guidatv.no.R;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.util.ArrayList;

import androidx.legacy.app.FragmentStatePagerAdapter;

public class FavouritesPagerAdapter extends FragmentStatePagerAdapter implements ChannelRepository.DataListener {
    private ArrayList<String> titles;
    private int pageCount;
    Context context;
    boolean hideSky;
    boolean hideMediasetPremium;

    ChannelRepository channelRepository;

    private FragmentManager fragmentManager;



    public FavouritesPagerAdapter(FragmentManager fm, Context context) {
        super(fm);

        fragmentManager = fm;

        pageCount = 0;
        this.context = context;
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        this.hideSky = prefs.getBoolean("pref_key_hide_sky", false);
        this.hideMediasetPremium = prefs.getBoolean("pref_key_hide_mediasetpremium", false);

        channelRepository = ChannelRepository.getInstance(context);
        channelRepository.addListener(this);
        channelRepository.refresh();
    }

    @Override
    public Fragment getItem(int position) {

        // The page title doubles as the group key passed to getChannels.
        String mTitle = titles.get(position);

        ListaCanali channels = channelRepository.getChannels(mTitle);

        Fragment f = new ChannelGridFragment();

        Bundle args = new Bundle();
        args.putParcelable("object", channels);
        f.setArguments(args);

        return f;
    }

    public void release() {
        if (channelRepository != null) {
            channelRepository.release();
        }
    }

    @Override
    public int getCount() {
        return pageCount;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        String title = "";
        try {
            title = titles.get(position);
            // Upper-cases only the first letter, so sport becomes Sport. An empty title or a null
            // list throws here. The exception is reported to Crashlytics, and whatever title held
            // at that point, possibly empty, is returned.
            title = title.substring(0, 1).toUpperCase() + title.substring(1);
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
        }
        return title;
    }

    @Override
    public void onFavouritesChanged() {
        this.titles = channelRepository.getGroupNames();
        // The favourites group is removed by matching its localised name, so that group gets no
        // page in this selector.
        titles.remove(context.getString(R.string.preferiti));
        pageCount = titles.size();
        notifyDataSetChanged();
    }

}
