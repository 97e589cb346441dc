/*
 * Shows one channel's schedule without a layout of its own. The theme comes from the night-mode
 * preference, the channel name becomes the title, and the schedule fragment is placed straight
 * into the content view.
 */
package com.dalleren.guidatv;

import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.MenuItem;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import com.dalleren.guidatv.entities.Canale;
import com.dalleren.guidatv.no.R;

import app.guide.ChannelScheduleFragment;
import app.guide2.ChannelRepository;
import config.AppConfig;

/**
 * One channel's schedule, day by day: hosts ChannelScheduleFragment for the int extra "idCanale".
 */
public class CanalePalinsestoActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The theme has to be set before any view is inflated, which here is the fragment's.
        boolean nightMode = PreferenceManager.getDefaultSharedPreferences(this).getBoolean("pref_key_night_mode",
                AppConfig.DEFAULT_NIGHT_MODE);
        if (nightMode) setTheme(R.style.AppDarkTheme);

        // A missing extra yields channel id 0.
        int channelId = getIntent().getIntExtra("idCanale", 0);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            Canale channel = ChannelRepository.getInstance(this).getChannel(channelId);
            // When no channel matches the id, the default title stays.
            if (channel != null) actionBar.setTitle(channel.getName());
        }

        // After a recreation the fragment manager restores the fragment.
        if (savedInstanceState == null) {
            getFragmentManager().beginTransaction()
                    .add(android.R.id.content, ChannelScheduleFragment.newInstance(channelId))
                    .commit();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // Up behaves like back, returning to whichever screen opened this one.
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
