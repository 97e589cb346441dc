/*
 * Shows one programme list as swipeable detail pages, opening on the page given by the "position"
 * extra. start packs the list, position and title into the Intent; onCreate reads them back,
 * applies the night theme from preferences, and builds a pager whose pages each get one programme
 * under "programmaTV".
 */
package com.dalleren.guidatv.ui.programmadettaglio

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Parcelable
import android.preference.PreferenceManager
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentStatePagerAdapter
import androidx.viewpager.widget.ViewPager
import app.programma.ProgrammaDettaglioFragment
import com.dalleren.guidatv.entities.ListaProgrammiTV
import com.dalleren.guidatv.no.R
import config.AppConfig

/**
 * Programme detail: a pager of ProgrammaDettaglioFragment pages, one per programme of the list,
 * opened at the given position. The pages set their own Toolbar, so the theme has no action bar.
 */
class ProgrammaDettaglioActivity2 : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        // The theme must be set before super.onCreate builds any views. Without night mode, the
        // manifest's theme applies.
        if (PreferenceManager.getDefaultSharedPreferences(this).getBoolean("pref_key_night_mode", AppConfig.DEFAULT_NIGHT_MODE))
            setTheme(R.style.AppDarkTheme_NoActionBar)
        super.onCreate(savedInstanceState)
        // Throws if the extra is missing, so the activity must be opened through start.
        val programmi = intent.getParcelableExtra<ListaProgrammiTV>("objProgrammi")!!
        title = intent.getStringExtra("dataTitolo")
        val pager = ViewPager(this)
        // Fragment pages are placed in the container with this id, so the pager needs one.
        pager.id = R.id.pager
        // Only the visible page reaches the resumed state; the others stop at started.
        pager.adapter = object : FragmentStatePagerAdapter(supportFragmentManager, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {
            override fun getCount() = programmi.size
            // Each call builds a new fragment with its own argument bundle.
            override fun getItem(i: Int): Fragment = ProgrammaDettaglioFragment().apply {
                arguments = Bundle().apply { putParcelable("programmaTV", programmi[i]) }
            }
        }
        pager.currentItem = intent.getIntExtra("position", 0)
        setContentView(pager)
    }

    companion object {
        /**
         * The cast picks putExtra's Parcelable overload, which is what getParcelableExtra reads
         * back in onCreate.
         */
        fun start(context: Context, position: Int, title: String, list: ListaProgrammiTV) {
            context.startActivity(Intent(context, ProgrammaDettaglioActivity2::class.java)
                .putExtra("objProgrammi", list as Parcelable)
                .putExtra("position", position)
                .putExtra("dataTitolo", title))
        }
    }
}
