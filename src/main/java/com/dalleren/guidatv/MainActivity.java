/*
 * The main screen builds the drawer from drawer_titles and ICONS, waits for the channel repository
 * to report its groups, and fills the group selector. Drawer entries open in the container or, for
 * the channels entry, in a ViewPager. The selected entry and group live in fields, so picking a
 * group reopens the current entry and picking an entry reuses the current group. The options menu
 * sends search queries to SearchableActivity and opens settings and info.
 */
package com.dalleren.guidatv;

import android.app.Fragment;
import android.app.SearchManager;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Spinner;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SearchView;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.viewpager.widget.ViewPager;

import com.dalleren.guidatv.no.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import app.guide.CategoryProgramsFragment;
import app.guide.ChannelPagerAdapter;
import app.guide.DayProgramsFragment;
import app.guide.DrawerListAdapter;
import app.guide.FavouritesFragment;
import app.guide.InOndaFragment;
import app.guide.NotificationsFragment;
import app.guide.TimelineFragment;
import app.guide2.ChannelRepository;
import app.model.DrawerItem;
import config.AppConfig;

/**
 * The start: a drawer whose entries open the guide's screens in the container, a selector of the
 * channel group those screens show, and an options menu with search, settings and info.
 */
public class MainActivity extends AppCompatActivity implements ChannelRepository.DataListener {

    /**
     * This is the drawer position of the channels entry, the only one shown in the ViewPager
     * instead of the container; entries below it need a group.
     */
    private static final int CHANNELS = 7;

    /**
     * Indexed by drawer position in step with drawer_titles, so it needs at least as many entries,
     * in the same order.
     */
    private static final int[] ICONS = {R.drawable.ic_drawer_inonda, R.drawable.ic_drawer_prima_serata,
            R.drawable.ic_drawer_seconda_serata, R.drawable.ic_drawer_film, R.drawable.ic_drawer_sport,
            R.drawable.ic_drawer_cartoni, R.drawable.ic_drawer_timeline, R.drawable.ic_drawer_canali,
            R.drawable.ic_drawer_preferiti, R.drawable.ic_drawer_notifiche};

    private DrawerLayout drawerLayout;
    private ListView drawerList;
    private Spinner groupSpinner;
    private View container;
    private ViewPager channelPager;
    /**
     * Non-null only while the channels entry is shown; openEntry releases it before switching.
     */
    private ChannelPagerAdapter channelPagerAdapter;
    private ChannelRepository channelRepository;
    private String[] titles;

    /**
     * The drawer position on screen, starting at 0 and kept so a group change can reopen it.
     */
    private int entry = 0;
    /**
     * The chosen group name; it stays null until the selector makes its first selection.
     */
    private String group;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        boolean nightMode = PreferenceManager.getDefaultSharedPreferences(this).getBoolean("pref_key_night_mode",
                AppConfig.DEFAULT_NIGHT_MODE);
        // The theme has to be set before setContentView inflates the layout.
        if (nightMode) setTheme(R.style.AppDarkTheme);
        setContentView(R.layout.activity_main);

        drawerLayout = findViewById(R.id.drawer_layout);
        drawerList = findViewById(R.id.left_drawer);
        groupSpinner = findViewById(R.id.group_spinner);
        container = findViewById(R.id.container);
        channelPager = findViewById(R.id.channel_pager);

        titles = getResources().getStringArray(R.array.drawer_titles);
        ArrayList<DrawerItem> items = new ArrayList<>();
        for (int i = 0; i < titles.length; i++) {
            items.add(new DrawerItem(ICONS[i], titles[i]));
        }
        drawerList.setAdapter(new DrawerListAdapter(this, items));
        drawerList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                drawerLayout.closeDrawer(drawerList);
                openEntry(position);
            }
        });

        // The chosen group reopens the current entry with it.
        groupSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // The selected item is a group name from the adapter set in onChannelsChanged.
                group = (String) parent.getItemAtPosition(position);
                openEntry(entry);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
        // Until a group arrives, the title shows entry 0 over an empty container.
        setTitle(titles[entry]);

        // The screens open once the groups are known.
        channelRepository = ChannelRepository.getInstance(this);
        // The listener is registered before load, so a load that reports straight away still
        // reaches onChannelsChanged.
        channelRepository.addListener(this);
        channelRepository.load();
    }

    /** The group names fill the selector once; its first selection opens the current entry. */
    @Override
    public void onChannelsChanged() {
        ArrayList<String> groups = channelRepository.getGroupNames();
        // The early return keeps later reloads from replacing the adapter and resetting the
        // selection. A null or empty group list leaves the selector empty, so nothing opens yet.
        if (groupSpinner.getAdapter() != null || groups == null || groups.isEmpty()) return;
        ArrayAdapter<String> adapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, groups);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        // Setting the adapter makes the spinner select its first item, which runs onItemSelected
        // and opens the current entry.
        groupSpinner.setAdapter(adapter);
    }

    /**
     * Records the entry, sets the title, tears down any pager, shows the container or the pager,
     * then builds the entry's fragment and swaps it in. Calling it again with the same position
     * rebuilds the screen, which is how a group change refreshes it.
     */
    private void openEntry(int position) {
        entry = position;
        setTitle(titles[position]);
        if (channelPagerAdapter != null) {
            // The pager is detached before its adapter is released and the field cleared, so no
            // old adapter stays attached when the next entry is built.
            channelPager.setAdapter(null);
            channelPagerAdapter.releaseManager();
            channelPagerAdapter = null;
        }
        // Exactly one of container and pager is visible: position 7 shows the pager, and any other
        // position shows the container.
        container.setVisibility(position == CHANNELS ? View.GONE : View.VISIBLE);
        channelPager.setVisibility(position == CHANNELS ? View.VISIBLE : View.GONE);

        Fragment fragment = null;
        // Entries 0 to 6 show group data, so none of them is built without a group. Entries from
        // CHANNELS up open either way.
        if (position < CHANNELS && group == null) {
            // No channel list yet: it is asked for again, and its groups open this entry.
            channelRepository.addListener(this);
            channelRepository.load();
        } else switch (position) {
            case 0:
                fragment = InOndaFragment.newInstance(group);
                break;
            case 1:
                // Entries 1 and 2 share one fragment class and are told apart by the string
                // passed.
                fragment = DayProgramsFragment.newInstance("1", group);
                break;
            case 2:
                fragment = DayProgramsFragment.newInstance("2", group);
                break;
            case 3:
                // Entries 3 to 5 share CategoryProgramsFragment; the one-letter strings are passed
                // on as they are.
                fragment = CategoryProgramsFragment.newInstance("f", group);
                break;
            case 4:
                fragment = CategoryProgramsFragment.newInstance("s", group);
                break;
            case 5:
                fragment = CategoryProgramsFragment.newInstance("c", group);
                break;
            case 6:
                // The timeline opens on today's date in the yyyy-MM-dd pattern of the default
                // locale.
                fragment = TimelineFragment.newInstance(group, new SimpleDateFormat("yyyy-MM-dd").format(new Date()));
                break;
            case CHANNELS:
                channelPagerAdapter = new ChannelPagerAdapter(getFragmentManager(), this, group);
                channelPager.setAdapter(channelPagerAdapter);
                break;
            case 8:
                fragment = FavouritesFragment.newInstance();
                break;
            case 9:
                fragment = NotificationsFragment.newInstance();
                break;
        }

        // current is read before any transaction, so it is the fragment of the previous entry.
        Fragment current = getFragmentManager().findFragmentById(R.id.container);
        // A newly built fragment replaces the old one. When none was built (pager entry, or no
        // group yet), the old one is removed, so the container does not keep showing the previous
        // entry.
        if (fragment != null) {
            getFragmentManager().beginTransaction().replace(R.id.container, fragment).commit();
        } else if (current != null) {
            getFragmentManager().beginTransaction().remove(current).commit();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main, menu);
        final SearchView searchView = (SearchView) menu.findItem(R.id.action_search).getActionView();
        SearchManager searchManager = (SearchManager) getSystemService(SEARCH_SERVICE);
        // The searchable info comes from SearchableActivity's declaration, which configures the
        // search view, including its suggestions.
        searchView.setSearchableInfo(searchManager.getSearchableInfo(new ComponentName(this, SearchableActivity.class)));
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                Intent intent = new Intent(MainActivity.this, SearchableActivity.class);
                intent.setAction(Intent.ACTION_SEARCH);
                intent.putExtra(SearchManager.QUERY, query);
                startActivity(intent);
                return true;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                // Returning false leaves typing to the SearchView's default handling.
                return false;
            }
        });
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // The home button opens the drawer rather than navigating up.
                drawerLayout.openDrawer(GravityCompat.START);
                return true;
            case R.id.action_settings:
                startActivity(new Intent(this, SettingsActivity.class));
                return true;
            case R.id.action_info:
                startActivity(new Intent(this, InfoActivity.class));
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }
}
