/*
 * Handles ACTION_SEARCH intents and either opens a channel or lists matching programmes. The query
 * is saved to the recent-suggestions history and passed to search(). Numeric queries shorter than
 * four characters are tried as an LCN and then as a channel number. Other queries are tried as a
 * channel name, and if no channel matches they go to a remote SearchBiz search filtered by the
 * hide-* preferences. SearchBiz calls onSearchCompleted, which shows a connection error with
 * retry, a no-results message, or the result list. Opening a channel starts
 * CanalePalinsestoActivity and finishes this activity.
 */
package com.dalleren.guidatv;

import android.app.SearchManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.SearchRecentSuggestions;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.dalleren.guidatv.entities.Canale;
import com.dalleren.guidatv.no.R;
import com.dalleren.guidatv.ui.programmadettaglio.ProgrammaDettaglioActivity2;

import app.guide.ProgramListAdapter3;

import app.guide2.AdController;
import app.guide2.CalendarRepository;
import app.guide2.ChannelRepository;
import app.guide2.RemoteLogger;
import app.guide2.SearchBiz;

import config.AppConfig;

public class SearchableActivity extends androidx.appcompat.app.AppCompatActivity implements SearchBiz.SearchListener {

    private SearchBiz searchLoader;
    private TextView errorText;
    private Button retryButton;
    AdController adHelper;

    private void openChannel(int channelId) {
        Intent intent = new Intent(SearchableActivity.this,
                CanalePalinsestoActivity.class);
        intent.putExtra("idCanale", channelId);
        startActivity(intent);
        finish(); //l'Activity non deve stare nella back stack
    }

    private void search(String query) {
        Canale canale;
        // Example: "501" is looked up as a channel, while "1000" is numeric but four characters
        // long and goes to the name and remote search.
        if (query.length() < 4 && CalendarRepository.isNumeric(query)) {
            try {
                // If parseInt throws despite the isNumeric check, the catch below shows the
                // non-numeric message.
                int lcn = Integer.parseInt(query);
                canale = ChannelRepository.getInstance(this).getChannelByLcn(lcn);
                if (canale != null) {
                    RemoteLogger.logScreen("ricerca_lcn", "Ricerca: LCN");
                    openChannel(canale.getId());
                    return;
                }
                // Fallback when no channel has this LCN; only the LCN match logs a screen event.
                canale = ChannelRepository.getInstance(this).getChannelByNumber(lcn);
                if (canale != null) {
                    openChannel(canale.getId());
                    return;
                }
                // Reached only when neither the LCN lookup nor the number lookup found a channel.
                showMessage(getString(R.string.lcn_non_trovato));
            } catch (NumberFormatException e) {
                showMessage(getString(R.string.lcn_non_numerico));
            }

        } else {
            canale = ChannelRepository.getInstance(this).getChannelByName(query);
            if (canale != null) {
                RemoteLogger.logScreen("ricerca_nome_canale", "Ricerca: Nome canale");
                openChannel(canale.getId());
            } else {
                SharedPreferences prefs;
                prefs = PreferenceManager.getDefaultSharedPreferences(this);
                // Each hide flag is false when the preference was never stored.
                boolean hideSky = prefs.getBoolean("pref_key_hide_sky", false);
                boolean hideMediasetPremium = prefs.getBoolean("pref_key_hide_mediasetpremium", false);
                boolean hidePrimaFila = prefs.getBoolean("pref_key_hide_primafila", false);
                boolean hideRSI = prefs.getBoolean("pref_key_hide_rsi", false);
                // The constructor takes hideMediasetPremium before hideSky, which is the reverse
                // of the order the preferences are read above.
                searchLoader = new SearchBiz(this, hideMediasetPremium, hideSky,
                        hidePrimaFila, hideRSI);
                // A new SearchBiz is created for every remote search. The retry button becomes
                // visible only from onSearchCompleted, so searchLoader is already set whenever
                // retry can be tapped.
                searchLoader.setListener(this);
                searchLoader.search(query);
            }
        }
    }

    private void showError() {
        errorText.setText(getString(R.string.errore_connessione));
        errorText.setVisibility(View.VISIBLE);
        retryButton.setVisibility(View.VISIBLE);
        retryButton.setEnabled(true);
    }

    /**
     * Unlike showError, this leaves the retry button's visibility unchanged, so it can show a
     * message without offering a retry.
     */
    private void showMessage(String message) {
        errorText.setText(message);
        errorText.setVisibility(View.VISIBLE);
    }

    private void hideError() {
        errorText.setVisibility(View.GONE);
        retryButton.setVisibility(View.GONE);
    }

    @Override
    public void onSearchCompleted() {
        // An error takes precedence over any results.
        if (searchLoader.getError() != null) {
            showError();
            return;
        }
        if (searchLoader.getResults().size() == 0) { //risultati 0
            showMessage(getString(R.string.ricerca_senza_risultati));
        } else {
            hideError();
            ListView lv = (ListView) findViewById(R.id.listview);
            ProgramListAdapter3 adapter = new ProgramListAdapter3(this, searchLoader.getResults());
            lv.setAdapter(adapter);
            lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                    if (id != -1) {
                        // The loader's results are read again at tap time, so the row id indexes
                        // the list the adapter was built from.
                        ProgrammaDettaglioActivity2.Companion.start(v.getContext(), (int) id, "", searchLoader.getResults());
                    }
                }

            });
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final ChannelRepository dao = ChannelRepository.getInstance(this);
        if (dao.getMapCanali() == null) {
            Log.e("SearchableActivity", "getMapCanali()=null");
            finish();
        }
        boolean nightMode = PreferenceManager.getDefaultSharedPreferences(this).getBoolean("pref_key_night_mode",
                AppConfig.DEFAULT_NIGHT_MODE);
        if (nightMode) setTheme(R.style.AppDarkTheme);
        setContentView(R.layout.activity_ricerca);
        Intent intent = getIntent();
        // Only search intents get the query handling and the bound error views; any other action
        // still gets the layout and the banner but no search.
        if (Intent.ACTION_SEARCH.equals(intent.getAction())) {
            // Final so the retry listener can capture it.
            final String query = intent.getStringExtra(SearchManager.QUERY);
            // This authority and mode must match the ones SettingsActivity uses to clear the
            // history.
            SearchRecentSuggestions suggestions = new SearchRecentSuggestions(this,
                    MySuggestionProvider.AUTHORITY, MySuggestionProvider.MODE);
            // The query is saved before searching, so queries that jump straight to a channel also
            // enter the history.
            suggestions.saveRecentQuery(query, null);

            errorText = (TextView) findViewById(R.id.txtErroreConnessione);
            retryButton = (Button) findViewById(R.id.btnRiprova);
            retryButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The retry reuses the current loader and disables the button until showError
                    // enables it again.
                    searchLoader.search(query);
                    retryButton.setEnabled(false);
                }
            });
            hideError();

            androidx.appcompat.app.ActionBar actionBar = getSupportActionBar();
            if (actionBar != null) {
                actionBar.setDisplayHomeAsUpEnabled(true);
                // The title is the title_ricerca string, then ": ", then the raw query.
                actionBar.setTitle(getString(R.string.title_ricerca) + ": " + query);
            }

            // search runs only after errorText and retryButton are bound, because showMessage and
            // showError write to them.
            search(query);
        }

        //Advertising
        adHelper = new AdController();
        // The banner uses the tag "search".
        adHelper.loadBanner(this, (LinearLayout) findViewById(R.id.adMobView), "search");

    }

    @Override
    public void onDestroy() {
        // The banner is released before super.onDestroy.
        if (adHelper != null) adHelper.destroy();
        super.onDestroy();

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        switch (id) {
            case android.R.id.home:
                onBackPressed();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onPause() {
        if (adHelper != null) adHelper.pause();
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        if (adHelper != null) adHelper.resume();
        RemoteLogger.logScreen("risultati_ricerca", "Risultati Ricerca");
    }
}
