/*
 * Holds compile-time switches and defaults shared by the app. The endpoint strings are joined
 * once, when the class is first loaded, from the server address that RemoteConfigHelper supplies.
 */
package config;

import app.guide2.RemoteConfigHelper;

/**
 * Build and app constants: debug flags, preference defaults, the schedule server's URLs, the days
 * shown, the store id. The URLs are built from the server address of remote config ("no_server").
 */
public class AppConfig {

    public static final boolean DEBUG = false;

    /** Beta builds show the location line on the info screen. */
    public static final boolean beta = false;

    /** 1 Google Play; the info screen hides the store buttons that other stores (2-9) lack. */
    public static int storeId = 1;

    public static final int VERSION_CODE = 1;

    /**
     * Its meaning depends on callers that do not appear here.
     */
    public static final int drawerIndex = 11;

    public static final boolean DEFAULT_NIGHT_MODE = false;

    /** "wifi", "sempre" or "mai": when programme images are downloaded. */
    public static final String DEFAULT_DOWNLOAD_IMAGES = "wifi";

    public static final boolean DEFAULT_USE_INTERNAL_BROWSER = false;

    /**
     * Seven days of schedule.
     */
    public static final int DAYS = 7;

    /**
     * Read once. The URLs below are joined at the same moment, so assigning server later leaves
     * them pointing at the old address.
     */
    public static String server = RemoteConfigHelper.getServer();
    public static String ON_AIR_URL = server + "/inonda";
    public static String FOLLOWING_URL = server + "/aseguire";
    public static String PROGRAMS_TAB_URL = server + "/programmi/tab";
    public static String PROGRAMS_SORTED_URL = server + "/programmi/ordinati";
    public static String PROGRAMS_DATE_URL = server + "/programmi/data";
    public static String PROGRAM_ID_URL = server + "/programmi/puntate";
    public static String PROGRAM_URL = server + "/programma";
    public static String PALINSESTO_URL = server + "/palinsesto";
    public static String SEARCH_URL = server + "/cerca";
    public static String CATEGORY_URL = server + "/categoria";
    public static String CHANNELS_URL = server + "/canali";
}
