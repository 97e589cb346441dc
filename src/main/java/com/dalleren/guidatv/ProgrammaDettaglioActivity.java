/*
 * Shows the details of one programme picked from a list, by hosting ProgramDetailFragment in
 * R.id.container. onCreate applies the night theme from preferences and closes the screen when
 * ChannelRepository has no channel map. Otherwise it takes the programme list from ProgrammeHolder
 * if one is waiting there, and from the "objProgrammi" parcelable extra if not, together with the
 * "position" and "dataTitolo" extras. The action bar shows a channel logo and the date title, and
 * the channel name is sent to RemoteLogger. Each onStop asks AdController for an interstitial.
 */
package com.dalleren.guidatv;

import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;

import androidx.appcompat.app.ActionBar;

import com.dalleren.guidatv.entities.Canale;
import com.dalleren.guidatv.entities.ListaProgrammiTV;
import com.dalleren.guidatv.no.R;

import app.guide.ProgramDetailFragment;

import app.guide2.AdController;
import app.guide2.ChannelRepository;
import app.guide2.LogoLoader;
import app.guide2.RemoteLogger;

import config.AppConfig;

public class ProgrammaDettaglioActivity extends androidx.appcompat.app.AppCompatActivity {
    ActionBar actionBar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        boolean nightMode = PreferenceManager.getDefaultSharedPreferences(this).getBoolean("pref_key_night_mode",
                AppConfig.DEFAULT_NIGHT_MODE);
        // setTheme runs before setContentView so the inflated layout gets the dark style.
        if(nightMode) setTheme(R.style.AppDarkTheme);

        ChannelRepository dao = ChannelRepository.getInstance(this);
        // Without a channel map the activity finishes without setting any content, and the else
        // branch skips all the setup below.
        if (dao.getMapCanali() == null) {
            Log.e("ProgrammaDettaglioAct", "getMapCanali()=null");
            finish();
        } else {
            setContentView(R.layout.activity_programma_dettaglio);

            ListaProgrammiTV programmi;
            int indiceDaMostrare;
            String dataTitolo;

            Intent intent;
            intent = getIntent();
            programmi = null;
            // A list waiting in the holder takes priority over the intent extra, and takePending
            // clears it so the same list is not handed out again.
            if (ProgrammeHolder.hasPending()) {
                programmi = ProgrammeHolder.takePending();
            } else {
                programmi = intent.getExtras().getParcelable("objProgrammi");
            }

            // The early return matters because the code below dereferences programmi for the
            // fragment, the logo and the logging.
            if (programmi == null) {
                finish(); //nessun programma da mostrare: chiudi l'Activity
                return;
            }
            // With no "position" extra the first programme is shown.
            indiceDaMostrare = intent.getIntExtra("position", 0);
            dataTitolo = intent.getStringExtra("dataTitolo");

            // The fragment is added only on first creation, because after recreation the fragment
            // manager restores the existing one and adding again would stack two detail fragments.
            if (savedInstanceState == null) {
                getFragmentManager().beginTransaction()
                        .add(R.id.container, ProgramDetailFragment.newInstance(programmi, indiceDaMostrare))
                        .commit();
            }

            actionBar = getSupportActionBar();
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayShowHomeEnabled(true);
            LogoLoader logoLoader = new LogoLoader(this, nightMode);
            // The logo always comes from the channel of element 0, whichever index is shown.
            Bitmap bmpLogo = logoLoader.getLogo(programmi.get(0).getChannelId());
            Resources res = getResources();
            Drawable drwLogo = new BitmapDrawable(res, bmpLogo);
            actionBar.setIcon(drwLogo);
            actionBar.setTitle(dataTitolo);
            // Any exception from the channel lookup or the logging call is swallowed, so analytics
            // can never abort the screen.
            try {
                Canale canale = ChannelRepository.getInstance(this).getChannel(programmi.get(indiceDaMostrare).getChannelId());
                RemoteLogger.logChannel(canale.getName());
            } catch (Exception e) {
            }
        }

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returns true without inflating anything, so no menu items are added here.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        switch (id) {
            case android.R.id.home:
                onBackPressed();
                return true;
            // The settings item is consumed with no action.
            case R.id.action_settings:
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onPause() {
        super.onPause();

    }

    @Override
    public void onResume() {
        super.onResume();
        RemoteLogger.logScreen("programma_dettaglio", "Programma Dettaglio");
    }

    @Override
    public void onStop() {
        // Because this runs on every onStop, the interstitial is requested whenever the screen
        // stops being visible, including when the app goes to the background.
        super.onStop();
        AdController adHelper = new AdController();
        adHelper.showInterstitial(this);
    }

    /**
     * Enum singleton that holds at most one programme list in memory, as an alternative to passing
     * it as a parcelable extra.
     */
    private enum ProgrammeHolder {
        INSTANCE;

        /**
         * Read-and-clear: returns the stored list, or null, and leaves the holder empty.
         */
        public static ListaProgrammiTV takePending() {
            ListaProgrammiTV temp = INSTANCE.pending;
            INSTANCE.pending = null;
            return temp;
        }

        public static boolean hasPending() {
            if (INSTANCE.pending != null) return true;
            return false;
        }

        private ListaProgrammiTV pending;
    }
}
