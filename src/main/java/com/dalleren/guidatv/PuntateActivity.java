/*
 * Lists the episodes for the id passed in the "idPuntate" extra. onCreate creates a
 * ProgramListLoader, registers this activity as its listener and calls loadById. The loader then
 * calls onLoaded, which either shows the error text and retry button or fills the ListView with
 * the list from the static ProgramListLoader.getProgramsFavoritesFirst(). Tapping a row opens
 * ProgrammaDettaglioActivity2 with that same static list. A banner from AdController follows the
 * activity's pause, resume and destroy calls.
 */
package com.dalleren.guidatv;

import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.dalleren.guidatv.no.R;
import com.dalleren.guidatv.ui.programmadettaglio.ProgrammaDettaglioActivity2;

import app.guide.ProgramListAdapter3;

import app.guide2.AdController;
import app.guide2.ChannelRepository;
import app.guide2.ProgramListLoader;
import app.guide2.RemoteLogger;

import config.AppConfig;

public class PuntateActivity extends androidx.appcompat.app.AppCompatActivity implements
        ProgramListLoader.ProgramsListener {

    AdController adHelper;
    private ProgramListLoader loader;
    private TextView errorText;
    private Button retryButton;

    private void showError() {
        errorText.setText(getString(R.string.errore_connessione));
        errorText.setVisibility(View.VISIBLE);
        retryButton.setVisibility(View.VISIBLE);
        // The button is enabled again here because a retry tap disables it while the request is
        // running.
        retryButton.setEnabled(true);
    }

    private void hideError() {
        errorText.setVisibility(View.GONE);
        retryButton.setVisibility(View.GONE);
    }

    @Override
    public void onLoaded() {
        // The error check comes first. An empty result hides the error views and returns without
        // touching the list.
        if (loader.getError() != null) {
            showError();
            return;
        }
        hideError();
        // When the list has items, the lookup is repeated for the adapter and again in the click
        // handler, so the static list is read at tap time.
        if (ProgramListLoader.getProgramsFavoritesFirst().size() == 0) return;
        ListView lv = (ListView) findViewById(R.id.listview);
        ProgramListAdapter3 adapter = new ProgramListAdapter3(this, ProgramListLoader.getProgramsFavoritesFirst());
        lv.setAdapter(adapter);
        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                // Rows with id -1 do nothing; otherwise the row id, cast to int, is passed as the
                // index into the list, e.g. id 3 opens the fourth programme.
                if (id != -1) {
                    ProgrammaDettaglioActivity2.Companion.start(v.getContext(), (int) id, "", ProgramListLoader.getProgramsFavoritesFirst());
                }
            }

        });
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ChannelRepository dao = ChannelRepository.getInstance(this);
        if (dao.getMapCanali() == null) {
            Log.e("PuntateAct", "getMapCanali()=null");
            finish();
        }
        boolean nightMode = PreferenceManager.getDefaultSharedPreferences(this).getBoolean("pref_key_night_mode",
                AppConfig.DEFAULT_NIGHT_MODE);
        // The theme is chosen before setContentView so the layout is inflated with it.
        if (nightMode) setTheme(R.style.AppDarkTheme);
        setContentView(R.layout.activity_ricerca);
        androidx.appcompat.app.ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
        // Declared final so the retry listener below can capture it.
        final int idPuntate = getIntent().getExtras().getInt("idPuntate");

        loader = new ProgramListLoader(this, false, false, false, false);
        loader.setListener(this);
        errorText = (TextView) findViewById(R.id.txtErroreConnessione);
        retryButton = (Button) findViewById(R.id.btnRiprova);
        retryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A retry repeats the same load, and the button stays disabled until showError
                // enables it again.
                loader.loadById(idPuntate);
                retryButton.setEnabled(false);
            }
        });
        // The error views start hidden, before the first load.
        hideError();
        loader.loadById(idPuntate);

        //Advertising
        adHelper = new AdController();
        // The banner goes into the adMobView container with the tag "puntate".
        adHelper.loadBanner(this, (LinearLayout) findViewById(R.id.adMobView), "puntate");
    }

    @Override
    public void onDestroy() {
        // adHelper is only set near the end of onCreate, hence the null checks in the lifecycle
        // methods.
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
        // The ad is paused before super.onPause.
        if (adHelper != null) adHelper.pause();
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        if (adHelper != null) adHelper.resume();
        // The screen view is logged on every resume, not only once.
        RemoteLogger.logScreen("elenco_puntate", "Elenco Puntate");
    }
}
