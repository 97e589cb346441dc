/*
 * A preference screen that loads R.xml.preferences in onPostCreate and wires its buttons. It
 * removes the four paid-channel checkboxes and the zone preference from their categories. It also
 * sets up buttons that clear the request cache and both logo caches and refresh favourites, clear
 * the search history, and reset ad consent. The zone value is captured when the screen is built
 * and compared in onPause to decide whether ChannelRepository must be reset. The night-mode theme
 * is read in onCreate before super.onCreate.
 */
package com.dalleren.guidatv;

import android.app.ActionBar;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.preference.PreferenceManager;
import android.provider.SearchRecentSuggestions;
import android.view.MenuItem;
import android.widget.Toast;

import com.dalleren.guidatv.no.R;
import com.google.ads.consent.ConsentInformation;


import app.guide.RequestManager;

import app.guide2.CalendarRepository;
import app.guide2.ChannelRepository;
import app.guide2.ConsentPrefs;
import app.guide2.FavoriteStore;
import app.guide2.LogoLoader;
import app.guide2.RemoteLogger;

import config.AppConfig;

public class SettingsActivity extends PreferenceActivity {
    private boolean hideSky;
    private String zone;
    ActionBar actionBar;
    private boolean nightMode;

    private void resetAdsConsent() {
        ConsentInformation consentInformation = ConsentInformation.getInstance(this);
        consentInformation.reset();
        // Resets the consent SDK state and also stores status 0 in the app's own ConsentPrefs.
        ConsentPrefs.setStatus(this, 0);
    }

    @Override
    protected void onCreate(Bundle bundle) {
        // CalendarRepository is initialised before the theme or any preference is touched.
        CalendarRepository.init(this);

        SharedPreferences prefs;
        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        nightMode = prefs.getBoolean("pref_key_night_mode", AppConfig.DEFAULT_NIGHT_MODE);
        // The theme is set before super.onCreate so the window is created with it.
        if(nightMode) setTheme(R.style.AppDarkTheme);

        super.onCreate(bundle);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        switch (id) {
            case android.R.id.home:
                onBackPressed();
                return true;
            case R.id.action_settings:
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        ListPreference zonePref = (ListPreference) findPreference("pref_zona");
        if (zonePref != null) {
            // The check uses != on the two String references, and when it holds the channel
            // repository is reset so channels are reloaded.
            if (zone != zonePref.getValue()) {
                ChannelRepository dao = ChannelRepository.getInstance(this);
                dao.reset();
            }
        }
    }

    @SuppressWarnings("deprecation")
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        //aggiunge alle impostazioni l'Actionbar
        actionBar = getActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayShowHomeEnabled(true);
            // The leading spaces in the title put a gap between the icon and the text.
            actionBar.setTitle("  " + getString(R.string.title_activity_settings));
        }

        addPreferencesFromResource(R.xml.preferences);

        ListPreference zonePref = (ListPreference) findPreference("pref_zona");
        // The initial zone is stored for the comparison in onPause.
        zone = zonePref.getValue();
        final Context activity = this;
        zonePref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                // A zone change clears the request queue's cache and shows a dialog asking the
                // user to close and reopen the app; the Ok button only dismisses it.
                RequestManager.getInstance(AppController.getInstance()).getRequestQueue().getCache().clear();
                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(activity);
                alertDialogBuilder.setMessage(R.string.dialog_close_and_reopen);
                alertDialogBuilder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });
                alertDialogBuilder.create().show();
                // Returning true lets the new zone value be saved.
                return true;
            }
        });
        // These four checkboxes are removed from the screen, so the stored values read by
        // SearchableActivity can no longer be changed here.
        PreferenceCategory pagamento = (PreferenceCategory) findPreference("pref_key_pagamento");
        pagamento.removePreference(findPreference("pref_key_hide_primafila"));
        pagamento.removePreference(findPreference("pref_key_hide_mediasetpremium"));
        pagamento.removePreference(findPreference("pref_key_hide_rsi"));
        pagamento.removePreference(findPreference("pref_key_hide_sky"));
        PreferenceCategory avvio = (PreferenceCategory) findPreference("pref_key_avvio");
        // The zone preference is removed only after its value and listener have been set.
        avvio.removePreference(zonePref);

        Preference btnClearCache = findPreference("pref_key_clear_cache");
        btnClearCache.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                RequestManager.getInstance(AppController.getInstance()).getRequestQueue().getCache().clear();

                // Logo caches for both day (false) and night (true) are cleared, whichever theme
                // is active.
                LogoLoader logoHelper = new LogoLoader(getApplicationContext(), false);
                logoHelper.clearCache();

                logoHelper = new LogoLoader(getApplicationContext(), true);
                logoHelper.clearCache();

                FavoriteStore favoriteHelper = FavoriteStore.getInstance(activity);
                ChannelRepository dao = ChannelRepository.getInstance(activity);
                // Favourites are updated against the current channel map after the caches are
                // emptied.
                favoriteHelper.updateChannels(dao.getMapCanali());

                Toast.makeText(getApplicationContext(),
                        getString(R.string.cache_emptied), Toast.LENGTH_SHORT)
                        .show();
                RemoteLogger.logEvent("cache_svuotata", "Cache svuotata");
                return true;
            }

        });

        Preference btnClearSearchHistory = findPreference("pref_key_clear_search_history");
        btnClearSearchHistory.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                // Uses the same authority and mode as SearchableActivity, so this clears the
                // history that activity writes.
                SearchRecentSuggestions suggestions = new SearchRecentSuggestions(activity, MySuggestionProvider.AUTHORITY, MySuggestionProvider.MODE);
                suggestions.clearHistory();

                Toast.makeText(getApplicationContext(),
                        getString(R.string.search_history_emptied), Toast.LENGTH_SHORT)
                        .show();
                RemoteLogger.logEvent("search_history_svuotata", "Search history svuotata");
                return true;
            }

        });

        Preference btnResetPersonalizedAdsConsent = findPreference("pref_key_reset_personalized_ads_consent");
        btnResetPersonalizedAdsConsent.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                resetAdsConsent();
                return true;
            }

        });


        // When the checkbox is not found, hideSky falls back to false; when it is found, any
        // change clears the request cache.
        CheckBoxPreference skyPrefs = (CheckBoxPreference) findPreference("pref_key_hide_sky");
        if (skyPrefs != null) {
            hideSky = skyPrefs.isChecked();
            skyPrefs.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    RequestManager.getInstance(AppController.getInstance()).getRequestQueue().getCache().clear();

                    return true;
                }
            });
        } else hideSky = false;

        CheckBoxPreference nightModePrefs = (CheckBoxPreference) findPreference("pref_key_night_mode");
        nightModePrefs.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                // The new theme is applied only when activities are recreated, hence the toast;
                // returning true saves the value.
                Toast.makeText(SettingsActivity.this, R.string.restart_theme,
                        Toast.LENGTH_LONG).show();
                return true;
            }
        });


    }

    @Override
    public void onResume() {
        super.onResume();
        RemoteLogger.logScreen("impostazioni", "Impostazioni");
    }
}
