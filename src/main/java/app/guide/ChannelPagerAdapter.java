/*
 * Pages through channel groups, one grid page per group name, using data from the shared
 * ChannelRepository. The constructor registers this adapter as a listener and starts a load. When
 * the repository reports a change, the group names and page count are refreshed and the pager is
 * told to rebuild. Each page is a new ChannelGridFragment2 that gets its group's channels as
 * arguments.
 */
package app.guide;

import android.app.Fragment;
import android.app.FragmentManager;
import android.content.Context;
import android.os.Bundle;

import com.dalleren.guidatv.entities.ListaCanali;

import java.util.ArrayList;

import app.guide2.ChannelRepository;
import androidx.legacy.app.FragmentStatePagerAdapter;

public class ChannelPagerAdapter extends FragmentStatePagerAdapter implements ChannelRepository.DataListener {

    ChannelRepository channelManager;
    private String group;
    /**
     * Stays 0 until the first onChannelsChanged, so the pager stays empty while groupNames is
     * still null.
     */
    private int count = 0;
    private ArrayList<String> groupNames;

    public ChannelPagerAdapter(FragmentManager fm, Context context, String group) {
        super(fm);

        this.group = group;
        this.channelManager = ChannelRepository.getInstance(context);
        channelManager.addListener(this);
        channelManager.load();
    }

    @Override
    public Fragment getItem(int position) {

        // groupNames is set only in onChannelsChanged. Until then count is 0, so the pager never
        // asks for an item.
        ListaCanali channels = channelManager.getChannels(groupNames.get(position));
        Fragment fragment = new ChannelGridFragment2();
        Bundle args = new Bundle();
        args.putParcelableArrayList("object", channels);
        fragment.setArguments(args);

        return fragment;
    }

    /**
     * Lets the owner release the repository when the pager is no longer needed, since the
     * constructor took the reference and registered this listener.
     */
    public void releaseManager() {
        if (channelManager != null) {
            channelManager.release();
        }
    }

    @Override
    public int getCount() {
        return count;
    }

    @Override
    public CharSequence getPageTitle(int position) {

        if (position >= groupNames.size()) {
            // nome vuoto
            return "";
        }

        String name = groupNames.get(position);
        // Only the first character is capitalised, e.g. "sport" becomes "Sport".
        return name.substring(0, 1).toUpperCase() + name.substring(1);
    }

    @Override
    public void onChannelsChanged() {
        groupNames = channelManager.getGroupNames();
        // count comes from the same list that getItem and getPageTitle index into, so every page
        // position falls inside it.
        count = groupNames.size();
        notifyDataSetChanged();
    }
}
