package com.dalleren.guidatv;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.android.volley.Cache;
import com.dalleren.guidatv.no.R;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import app.guide.RequestManager;
import stub.ScheduleServer;
import testsupport.Wait;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @BeforeClass
    public static void server() {
        ScheduleServer.start();
    }

    /** Taps the preference with this key on a new settings screen, as the user would. */
    private void click(String key) {
        Wait.channels();
        SettingsActivity a = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        ListView lv = a.getListView();
        ListAdapter ad = lv.getAdapter();
        for (int i = 0; i < ad.getCount(); i++) {
            if (ad.getItem(i) instanceof Preference && key.equals(((Preference) ad.getItem(i)).getKey())) {
                lv.performItemClick(null, i, i);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void clearCacheEmptiesTheNetworkCache() {
        Cache cache = RequestManager.getInstance(app).getRequestQueue().getCache();
        Cache.Entry e = new Cache.Entry();
        e.data = new byte[1];
        cache.put("k", e);
        click("pref_key_clear_cache");
        assertNull(cache.get("k"));
        assertEquals(app.getString(R.string.cache_emptied), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void searchesAreSavedAndClearHistoryDropsThem() {
        SearchTest.search("Rai 1");
        Uri uri = Uri.parse("content://" + MySuggestionProvider.AUTHORITY + "/suggestions");
        Wait.until(() -> count(uri) == 1);
        click("pref_key_clear_search_history");
        assertEquals(0, count(uri));
        assertEquals(app.getString(R.string.search_history_emptied), ShadowToast.getTextOfLatestToast());
    }

    private int count(Uri uri) {
        try (Cursor c = app.getContentResolver().query(uri, null, null, null, null)) {
            return c.getCount();
        }
    }

    @Test
    public void resetConsentClearsTheStoredConsent() {
        PreferenceManager.getDefaultSharedPreferences(app).edit().putInt("consent_status", 1).commit();
        click("pref_key_reset_personalized_ads_consent");
        assertEquals(0, PreferenceManager.getDefaultSharedPreferences(app).getInt("consent_status", -1));
    }

    @Test
    public void nightModeAppliesAtTheNextStart() {
        click("pref_key_night_mode");
        assertEquals(app.getString(R.string.restart_theme), ShadowToast.getTextOfLatestToast());
        SortingActivity next = Robolectric.buildActivity(SortingActivity.class).setup().get();
        assertEquals(R.style.AppDarkTheme, (int) shadowOf(next).callGetThemeResId());
    }
}
