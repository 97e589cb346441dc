/*
 * Hosts SortingFragment, used to order the favourite channels, in R.id.container. The screen gets
 * the night theme when the preference is set, an up button, the sort_favourites title and a
 * transparent icon.
 */
package com.dalleren.guidatv;

import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.MenuItem;

import com.dalleren.guidatv.no.R;

import app.guide.SortingFragment;

import config.AppConfig;

public class SortingActivity extends androidx.appcompat.app.AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        boolean nightMode = PreferenceManager.getDefaultSharedPreferences(this).getBoolean("pref_key_night_mode",
                AppConfig.DEFAULT_NIGHT_MODE);
        // The theme is set before setContentView so the layout is inflated with it.
        if(nightMode) setTheme(R.style.AppDarkTheme);
        setContentView(R.layout.activity_sorting);

        androidx.appcompat.app.ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayShowHomeEnabled(true);
            actionBar.setTitle(getString(R.string.sort_favourites));
            // A transparent icon keeps the home slot empty, since setDisplayShowHomeEnabled is
            // true.
            actionBar.setIcon(android.R.color.transparent);
        }

        // The fragment is added only on first creation; after recreation the fragment manager
        // restores it, so it is not added twice.
        if (savedInstanceState == null) {
            getFragmentManager().beginTransaction()
                    .add(R.id.container, SortingFragment.newInstance())
                    .commit();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        switch(id) {
            case android.R.id.home:
                // Up behaves exactly like the back button.
                onBackPressed();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

}
