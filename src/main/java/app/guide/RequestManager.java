/*
 * Process-wide holder for a Volley request queue and an image loader, created on the first
 * getInstance call and shared after that. It also keeps a static list position that callers can
 * set and read. It reports the ads-free flag from default shared preferences.
 */
package app.guide;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.preference.PreferenceManager;
import android.util.LruCache;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.ImageLoader;

import com.android.volley.toolbox.Volley;

public class RequestManager {
    private static int listPosition;
    private static RequestManager instance;
    private boolean adsFree;

    private boolean prefsLoaded = false;

    private RequestQueue requestQueue;
    private ImageLoader imageLoader;
    private static Context appContext;

    /**
     * The context from the first getInstance call is kept in a static field; later calls ignore
     * their argument.
     */
    private RequestManager(Context ctx) {
        appContext = ctx;
        requestQueue = getRequestQueue();

        prefs = PreferenceManager.getDefaultSharedPreferences(appContext);

        imageLoader = new ImageLoader(requestQueue, new ImageLoader.ImageCache() {
            // LruCache counts entries here because sizeOf is not overridden, so at most 20 bitmaps
            // stay cached, keyed by URL.
            private final LruCache<String, Bitmap>
                    cache = new LruCache<String, Bitmap>(20);

            @Override
            public Bitmap getBitmap(String url) {
                return cache.get(url);
            }

            @Override
            public void putBitmap(String url, Bitmap bitmap) {
                cache.put(url, bitmap);
            }
        });
    }

    public static synchronized RequestManager getInstance(Context context) {
        if (instance == null) {
            instance = new RequestManager(context);
        }
        return instance;
    }

    public static int getListPosition() {
        return listPosition;
    }

    public static void setListPosition(int listPosition) {
        RequestManager.listPosition = listPosition;
    }

    /**
     * The tag is set before queuing, so Volley can later cancel requests as a group by that tag.
     */
    public <T> void addToRequestQueue(Request<T> req, String tag) {
        req.setTag(tag);
        getRequestQueue().add(req);
    }

    public RequestQueue getRequestQueue() {
        if (requestQueue == null) {
            requestQueue = Volley.newRequestQueue(appContext.getApplicationContext());
        }
        return requestQueue;
    }

    private SharedPreferences prefs;


    public boolean isAdsFree() {

        // While prefsLoaded is false, the afs preference is read again on each call, defaulting to
        // false.
        if (!prefsLoaded) {
            adsFree = prefs.getBoolean("afs", false);
        }
        return adsFree;
    }
}
