package app.guide2;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.dalleren.guidatv.AppController;

import java.util.Random;

import ads.StandInAdView;
import app.guide.RequestManager;

/**
 * The app's ads: a banner (placement names such as "inonda" or "timeline"), a rectangle and an
 * interstitial, shown unless the user is ads-free (RequestManager.isAdsFree) and only when remote
 * config turns that ad on. The ad shown is the plain stand-in ads.StandInAdView: no ad network is
 * called. pause/resume/destroy follow the host's lifecycle.
 */
public class AdController {

    private StandInAdView adView;

    public void loadBanner(Activity activity, LinearLayout container, String placement) {
        show(activity, container, "banner", 320, 50);
    }

    public void loadRectangle(Activity activity, LinearLayout container) {
        show(activity, container, "rectangle", 300, 250);
    }

    /**
     * Shown once in getInterstitialRandom() calls (each time when it is 0 or 1); a tap closes it.
     */
    public void showInterstitial(Activity activity) {
        if (isAdsFree() || !RemoteConfigHelper.isInterstitialEnabled()) return;
        int random = RemoteConfigHelper.getInterstitialRandom();
        // With random 4, nextInt(4) gives 0 to 3 and only 0 goes on, so the ad shows on one call
        // in four. Testing random > 1 first also keeps nextInt from getting a bound of 0 or less,
        // which it rejects.
        if (random > 1 && new Random().nextInt(random) != 0) return;

        final Dialog dialog = new Dialog(activity, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
        View ad = new StandInAdView(activity, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        ad.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        dialog.setContentView(ad);
        dialog.show();
    }

    /**
     * A null activity or container, an ads-free user or a switched-off type leaves both the
     * container and adView as they were.
     */
    private void show(Activity activity, LinearLayout container, String type, int widthDp, int heightDp) {
        if (activity == null || container == null || isAdsFree() || !RemoteConfigHelper.isAdEnabled(type)) return;
        adView = new StandInAdView(activity, widthDp, heightDp);
        // Emptied first, so repeated loads leave a single ad in the container.
        container.removeAllViews();
        container.addView(adView);
    }

    private static boolean isAdsFree() {
        return RequestManager.getInstance(AppController.getInstance()).isAdsFree();
    }

    public void pause() {
        if (adView != null) adView.pause();
    }

    public void resume() {
        if (adView != null) adView.resume();
    }

    public void destroy() {
        if (adView != null) adView.destroy();
        // Cleared so that pause and resume do nothing until another ad is shown.
        adView = null;
    }
}
