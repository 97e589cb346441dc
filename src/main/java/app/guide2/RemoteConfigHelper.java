/*
 * Wraps Firebase Remote Config as static getters for ad, purchase, server and logging switches. On
 * first use, each getter sets up the shared instance through the application object. init installs
 * the bundled defaults and starts an asynchronous fetch. Until that fetch succeeds and its values
 * are activated, getters return the defaults or previously activated values. Most keys start with
 * "no_".
 */
package app.guide2;

import android.content.Context;
import android.content.pm.PackageManager;
import android.util.Log;

import com.dalleren.guidatv.AppController;
import com.dalleren.guidatv.no.R;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings;

import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import config.AppConfig;

public class RemoteConfigHelper {

    /**
     * Null until init runs. Each getter checks it and calls init itself.
     */
    private static FirebaseRemoteConfig remoteConfig;

    public static boolean isAdEnabled(String type) {
        if (remoteConfig == null) {
            init(AppController.getInstance());
        }
        // The key is "ads_" plus the type, with no country prefix. For example, type "banner"
        // reads ads_banner.
        return remoteConfig.getBoolean("ads_" + type);
    }

    public static boolean isHuaweiAdsEnabled() {
        if (remoteConfig == null) {
            init(AppController.getInstance());
        }
        return remoteConfig.getBoolean("no".toLowerCase() + "_ads_huawei");
    }

    public static boolean isAdProviderEnabled(String providerName) {
        if (remoteConfig == null) {
            init(AppController.getInstance());
        }
        // Reads "no_ads_" plus the provider name, so provider "x" reads no_ads_x. getAdRandom
        // reads the same key with "_rnd" appended.
        return remoteConfig.getBoolean("no".toLowerCase() + "_ads_" + providerName);
    }

    public static int getAdRandom(String providerName) {
        if (remoteConfig == null) {
            init(AppController.getInstance());
        }
        // Remote values are longs, and the cast to int keeps only the low 32 bits. The same holds
        // for every int getter here.
        return (int) remoteConfig.getLong("no".toLowerCase() + "_ads_" + providerName + "_rnd");
    }

    public static boolean isInterstitialEnabled() {
        if (remoteConfig == null) {
            init(AppController.getInstance());
        }
        return remoteConfig.getBoolean("no".toLowerCase() + "_ads_interstitial");
    }

    public static int getInterstitialRandom() {
        if (remoteConfig == null) {
            init(AppController.getInstance());
        }
        return (int) remoteConfig.getLong("no".toLowerCase() + "_ads_interstitial_rnd");
    }

    public static int getAllBannersDays() {
        if (remoteConfig == null) {
            init(AppController.getInstance());
        }
        return (int) remoteConfig.getLong("allBannersDays");
    }

    public static String getAppOfTheDayDate() {
        if (remoteConfig == null) {
            init(AppController.getInstance());
        }
        return remoteConfig.getString("appOfTheDay_date");
    }

    public static int getAppOfTheDayDays() {
        if (remoteConfig == null) {
            init(AppController.getInstance());
        }
        return (int) remoteConfig.getLong("appOfTheDay_days");
    }

    public static int getAppodealPercent() {
        if (remoteConfig == null) {
            init(AppController.getInstance());
        }
        return (int) remoteConfig.getLong("no".toLowerCase() + "_appodeal_perc");
    }

    public static boolean isIapEnabled() {
        if (remoteConfig == null) {
            init(AppController.getInstance());
        }
        return remoteConfig.getBoolean("no".toLowerCase() + "_enable_iap");
    }

    /**
     * The cache lifetime is 3600 × 12 = 43200 seconds (12 hours), so a fetch within that window
     * reuses cached values. Developer mode lowers it to 0. Values are activated only in the
     * callback, so they take effect after the fetch completes, not during the call that triggered
     * init.
     */
    private static void fetchConfig() {

        long cacheExpiration = 3600 * 12;

        // expire the cache immediately for development mode.
        if (remoteConfig.getInfo().getConfigSettings().isDeveloperModeEnabled()) {
            cacheExpiration = 0;
        }

        remoteConfig.fetch(cacheExpiration)
                                  .addOnCompleteListener(new OnCompleteListener<Void>() {
                                      @Override
                                      public void onComplete(Task<Void> task) {
                                          if (task.isSuccessful()) {
                                              Log.d("RemoteConfigBiz", "Fetch Succeeded");
                                              remoteConfig.activateFetched();
                                          } else {
                                              Log.d("RemoteConfigBiz", "Fetch failed");
                                          }
                                      }
                                  });
    }

    public static long getForceClearCache() {
        if (remoteConfig == null) {
            init(AppController.getInstance());
        }
        return remoteConfig.getLong("force_clear_cache");
    }

    /**
     * Replaces the shared instance each time it is called. Developer mode is switched off here, so
     * fetchConfig uses the 12-hour lifetime on this path.
     */
    public static void init(Context context) {
        remoteConfig = FirebaseRemoteConfig.getInstance();
        FirebaseRemoteConfigSettings remoteConfigSettings = new FirebaseRemoteConfigSettings.Builder()
                                                                    .setDeveloperModeEnabled(false)
                                                                    .build();
        remoteConfig.setConfigSettings(remoteConfigSettings);
        remoteConfig.setDefaults(R.xml.remote_config_defaults);
        fetchConfig();

    }

    public static String getServer() {
        if (remoteConfig == null) {
            init(AppController.getInstance());
        }
        return remoteConfig.getString("no".toLowerCase() + "_server");
    }

    public static String getServerCdn() {
        if (remoteConfig == null) {
            init(AppController.getInstance());
        }
        return remoteConfig.getString("no".toLowerCase() + "_server_cdn");
    }

    /**
     * Returns true when the current version code is not in the '|'-separated list in no_nolog_st.
     * An empty value splits into one empty entry and also gives true. For a listed version, it
     * returns false when no_nolog_d is -1 or the install date is unknown. Otherwise it returns
     * true once now is past the install day moved forward by that many days: installed on day D
     * with 3 days, it turns true after day D+3 begins.
     */
    public static boolean isNoLogPeriodOver() {
        if (remoteConfig == null) {
            init(AppController.getInstance());
        }
        List<String> versionCodes = Arrays.asList(remoteConfig.getString("no".toLowerCase() + "_nolog_st").split("\\|"));

        if (!versionCodes.contains(Integer.toString(AppConfig.VERSION_CODE))) {
            return true;
        } else {
            int daysCount = getNoLogDays();
            if (daysCount == -1) {
                return false;
            }
            PackageManager pkgManager = AppController.getInstance().getPackageManager();
            Date installDate = AppStartupHelper.getInstallDate(pkgManager, "com.dalleren.guidatv.no");
            if (installDate == null) {
                return false;
            }
            Date installDay = CalendarRepository.getStartOfDay(installDate);
            Calendar daysCountInstall = Calendar.getInstance();
            daysCountInstall.setTime(installDay);
            daysCountInstall.add(Calendar.DAY_OF_YEAR, getNoLogDays());
            Calendar now = Calendar.getInstance();
            if (now.after(daysCountInstall)) {
                return true;
            } else {
                return false;
            }
        }
    }

    /**
     * A value of -1 is read by isNoLogPeriodOver as a period that never ends.
     */
    public static int getNoLogDays() {
        if (remoteConfig == null) {
            init(AppController.getInstance());
        }
        return (int) remoteConfig.getLong("no".toLowerCase() + "_nolog_d");
    }

    public static boolean isShowLcn() {
        if (remoteConfig == null) {
            init(AppController.getInstance());
        }
        return remoteConfig.getBoolean("no".toLowerCase() + "_show_lcn");
    }
}
