/*
 * Shows one programme's detail page. The detail fragment is added only on first creation, and only
 * once the channel list is available, loading it first when needed. The normalExit extra decides
 * whether back simply finishes or opens the main screen first.
 */
package com.dalleren.guidatv;

import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.MenuItem;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import com.dalleren.guidatv.entities.ListaProgrammiTV;
import com.dalleren.guidatv.no.R;

import app.guide.ProgramDetailFragment;
import app.guide2.ChannelRepository;

import config.AppConfig;

/**
 * Shows the programme of the "programmaTV" extra, opened from a reminder ("normalExit" false) or
 * from the reminders list ("normalExit" true). Back from a reminder opens the main screen.
 */
public class NotificationActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (PreferenceManager.getDefaultSharedPreferences(this).getBoolean("pref_key_night_mode",
                AppConfig.DEFAULT_NIGHT_MODE)) setTheme(R.style.AppDarkTheme);
        setContentView(R.layout.activity_programma_dettaglio);

        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setDisplayShowHomeEnabled(true);

        if (savedInstanceState == null) {
            ChannelRepository channels = ChannelRepository.getInstance(this);
            // A non-null channel map means the channel list is already in memory, so the page can
            // be shown at once.
            if (channels.getMapCanali() != null) {
                showProgramme();
            } else {
                // Opened from a reminder in a new process: the detail page needs the channels first.
                channels.addListener(new ChannelRepository.DataListener() {
                    @Override
                    public void onChannelsChanged() {
                        // The callback can come after the activity is gone or after the page was
                        // already added; both cases are skipped, so no fragment is added twice or
                        // to a destroyed activity.
                        if (!isDestroyed() && getFragmentManager().findFragmentById(R.id.container) == null) {
                            showProgramme();
                        }
                    }
                });
                channels.load();
            }
        }
    }

    private void showProgramme() {
        ListaProgrammiTV programmi = new ListaProgrammiTV();
        // The single programme becomes a one-item list, because the detail fragment takes a list
        // and a position, here index 0.
        programmi.add(getIntent().getParcelableExtra("programmaTV"));
        getFragmentManager().beginTransaction()
                .add(R.id.container, ProgramDetailFragment.newInstance(programmi, 0))
                .commitAllowingStateLoss();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        // The extra defaults to true, so only an explicit false starts the main screen before
        // finishing.
        if (!getIntent().getBooleanExtra("normalExit", true)) {
            startActivity(new Intent(this, MainActivity.class));
        }
        finish();
    }
}
