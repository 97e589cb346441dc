/*
 * Checks the info screen: its labels with the app name filled in, the intent each button starts,
 * and which buttons each AppConfig.storeId leaves visible. tap clicks a button and returns the
 * intent it started, unwrapping a chooser so share and mail can be checked like the rest.
 */
package com.dalleren.guidatv;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.dalleren.guidatv.no.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import config.AppConfig;
import util.AppInfo;

@RunWith(RobolectricTestRunner.class)
public class InfoTest {

    private static Intent tap(InfoActivity a, int button) {
        a.findViewById(button).performClick();
        // Share and mail go through a chooser whose EXTRA_INTENT holds the real intent; the other
        // buttons start their intents directly.
        Intent next = shadowOf(a).getNextStartedActivity();
        return Intent.ACTION_CHOOSER.equals(next.getAction()) ? next.getParcelableExtra(Intent.EXTRA_INTENT) : next;
    }

    @Test
    public void infoRendersTheNameAndTheButtonsStartTheirIntents() {
        InfoActivity a = Robolectric.buildActivity(InfoActivity.class).setup().get();
        String name = a.getString(R.string.app_name);
        String pkg = a.getPackageName();
        // The version shown after the name is 1.0.
        assertEquals(AppInfo.getName() + " 1.0", ((TextView) a.findViewById(R.id.tvAppName)).getText().toString());
        // The {app_name} placeholder in the strings is replaced by the app name.
        assertEquals(a.getString(R.string.condividi).replace("{app_name}", name),
                ((Button) a.findViewById(R.id.btnShare)).getText().toString());
        // The share text is followed by a store page link for this package and a newline.
        assertEquals(a.getString(R.string.condividi_text).replace("{app_name}", name)
                        + " https://play.google.com/store/apps/details?id=" + pkg + "\n",
                tap(a, R.id.btnShare).getStringExtra(Intent.EXTRA_TEXT));
        assertEquals("market://details?id=" + pkg, tap(a, R.id.btnRate).getDataString());
        assertEquals("market://search?q=pub:Example+Developer", tap(a, R.id.btnDeveloper).getDataString());
        Intent mail = tap(a, R.id.btnContactUs);
        assertEquals("message/rfc822", mail.getType());
        assertTrue(mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0].contains("@"));
        // The mail body ends with the platform name and the version.
        assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).endsWith(" Android 1.0"));
    }

    @Test
    public void eachStoreIdHidesItsButtons() {
        // store id -> visible share, developer, rate
        int[][] cases = {{1, 1, 1, 1}, {2, 0, 0, 1}, {4, 0, 0, 1}, {5, 1, 1, 0}, {6, 0, 0, 1}, {8, 0, 0, 0}};
        // storeId is static, so finally puts it back for later tests.
        int saved = AppConfig.storeId;
        try {
            for (int[] c : cases) {
                AppConfig.storeId = c[0];
                InfoActivity a = Robolectric.buildActivity(InfoActivity.class).setup().get();
                int[] ids = {R.id.btnShare, R.id.btnDeveloper, R.id.btnRate};
                for (int i = 0; i < 3; i++) {
                    // The message names the store id, so a failure shows which case broke.
                    assertEquals("store " + c[0], c[i + 1] == 1 ? View.VISIBLE : View.GONE,
                            a.findViewById(ids[i]).getVisibility());
                }
            }
        } finally {
            AppConfig.storeId = saved;
        }
    }
}
