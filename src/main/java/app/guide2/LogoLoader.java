/*
 * Builds logo URLs from the channel id and this loader's day or night mode, and serves bitmaps
 * from a static cache that Volley ImageRequests fill. load puts a logo into an ImageView and uses
 * the view's tag to match responses that arrive late. getLogo and buildIcon only read the cache
 * and start a fetch on a miss, so callers see the logo on a later call.
 */
package app.guide2;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.Log;
import android.util.LruCache;
import android.widget.ImageView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageRequest;
import com.dalleren.guidatv.AppController;

import app.guide.RequestManager;

/**
 * Channel logos from the CDN of remote config: cdn/logo/<id>.png by day, cdn/logo/<id>_n.png in
 * night mode. Fetched through Volley into one memory cache, keyed by URL and shared by every
 * loader, so that getLogo and buildIcon find the logos a list has shown.
 */
public class LogoLoader {

    private static final String TAG = "LogoLoader";
    /**
     * With the default sizeOf each bitmap counts as 1, so at most 200 logos are kept and the least
     * recently used is dropped first; day and night logos share the cache.
     */
    private static final LruCache<String, Bitmap> cache = new LruCache<>(200);

    private final boolean nightMode;

    public LogoLoader(Context context, boolean nightMode) {
        this.nightMode = nightMode;
    }

    public String getLogoUrl(int channelId) {
        // Channel 12 in night mode gives <cdn>/logo/12_n.png.
        return RemoteConfigHelper.getServerCdn() + "/logo/" + channelId + (nightMode ? "_n" : "") + ".png";
    }

    /**
     * Shows the logo now when cached, else once it arrives, unless the view has been given
     * another channel meanwhile (recycled list cells).
     */
    public void load(ImageView view, int channelId) {
        String url = getLogoUrl(channelId);
        // The tag is the URL, which fetch compares with the view's tag when the bitmap arrives.
        view.setTag(url);
        Bitmap logo = cache.get(url);
        if (logo != null) {
            view.setImageBitmap(logo);
        } else {
            // Cleared so a recycled view does not show the previous channel's logo while this one
            // loads.
            view.setImageDrawable(null);
            fetch(url, view);
        }
    }

    public void loadLogo(ImageView view, int channelId) {
        load(view, channelId);
    }

    /**
     * The cached logo; null (and fetched for the next time) when not cached yet.
     */
    public Bitmap getLogo(int channelId) {
        String url = getLogoUrl(channelId);
        Bitmap logo = cache.get(url);
        if (logo == null) {
            fetch(url, null);
        }
        return logo;
    }

    /**
     * The cached logo of a URL as an icon sizeDp high; null (and fetched) when not cached yet.
     */
    public static Drawable buildIcon(Context context, String url, int sizeDp) {
        Bitmap logo = cache.get(url);
        if (logo == null) {
            fetch(url, null);
            return null;
        }
        // 24 dp at density 2 gives a height of 48, and a 200x100 logo then gets a width of 96.
        // Math.max keeps a very narrow logo from getting width 0, which createScaledBitmap
        // rejects.
        int height = Math.round(sizeDp * context.getResources().getDisplayMetrics().density);
        int width = Math.max(1, height * logo.getWidth() / logo.getHeight());
        return new BitmapDrawable(context.getResources(), Bitmap.createScaledBitmap(logo, width, height, true));
    }

    /**
     * Empties the cache of this loader's mode (day or night).
     */
    public void clearCache() {
        // snapshot returns a copy, so removing entries does not disturb the loop.
        for (String url : cache.snapshot().keySet()) {
            // A night loader removes the "_n.png" URLs, and a day loader removes all the others.
            if (url.endsWith("_n.png") == nightMode) {
                cache.remove(url);
            }
        }
    }

    private static void fetch(final String url, final ImageView view) {
        // A maximum width and height of 0 decode the image at full size.
        ImageRequest request = new ImageRequest(url, new Response.Listener<Bitmap>() {
            @Override
            public void onResponse(Bitmap logo) {
                cache.put(url, logo);
                if (view != null && url.equals(view.getTag())) {
                    view.setImageBitmap(logo);
                }
            }
        }, 0, 0, ImageView.ScaleType.CENTER_INSIDE, Bitmap.Config.ARGB_8888, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // A failure is only logged and nothing is cached, so the next request for that URL
                // tries again.
                Log.w(TAG, url + ": " + error);
            }
        });
        RequestManager.getInstance(AppController.getInstance()).addToRequestQueue(request, TAG);
    }
}
