/*
 * Fetches the channel list through Volley and answers lookups on it. The private constructor
 * starts the request, and loading keeps a second request from being queued. Either callback clears
 * loading and tells every listener through onChannelsChanged, whether or not a map was built.
 * Every lookup except getChannel skips hidden channels, and all of them answer empty or null while
 * the map is null. Favourites come from FavoriteStore by channel id and are listed under the
 * R.string.preferiti name.
 */
package app.guide2;

import android.content.Context;
import android.util.Log;

import androidx.core.util.Pair;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.dalleren.guidatv.AppController;
import com.dalleren.guidatv.entities.Canale;
import com.dalleren.guidatv.entities.ListaCanali;
import com.dalleren.guidatv.no.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;

import app.guide.RequestManager;
import config.AppConfig;

/**
 * The channel list of the schedule server (AppConfig.CHANNELS_URL), keyed by channel id in the
 * server's order. It is requested when the repository is first made; until it has arrived the
 * map is null and no channel is known. Listeners hear of every load, a failed one included.
 */
public class ChannelRepository {

    /**
     * ChannelPagerAdapter overrides onChannelsChanged, FavouritesPagerAdapter onFavouritesChanged;
     * the repository calls onChannelsChanged, which hands on to onFavouritesChanged.
     */
    public interface DataListener {
        /**
         * Lets a listener that overrides only onFavouritesChanged still hear of every channel
         * load.
         */
        default void onChannelsChanged() {
            onFavouritesChanged();
        }

        default void onFavouritesChanged() {
        }
    }

    private static final String TAG = "ChannelRepository";
    private static ChannelRepository instance;

    private final Context context;
    /**
     * Listeners are notified in the order they were added.
     */
    private final ArrayList<DataListener> listeners = new ArrayList<>();
    private HashMap<Integer, Canale> channels;
    /**
     * True from queueing until a callback runs; while it is true, load returns without doing
     * anything.
     */
    private boolean loading;

    private ChannelRepository(Context context) {
        this.context = context.getApplicationContext();
        // Listeners added after this call hear only of loads that finish later, or of a later
        // load() once the map is there.
        load();
    }

    public static synchronized ChannelRepository getInstance(Context context) {
        if (instance == null) {
            instance = new ChannelRepository(context);
        }
        return instance;
    }

    public void addListener(DataListener listener) {
        // A listener added twice is still notified once per load.
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    /**
     * Drops every listener.
     */
    public void release() {
        // Because the repository is a singleton, this drops the listeners of every screen, not
        // only the caller's.
        listeners.clear();
    }

    /**
     * Tells the listeners at once when the channels are there, else requests them (once at a
     * time) and tells the listeners when the answer or the failure arrives.
     */
    public void load() {
        if (channels != null) {
            notifyListeners();
            return;
        }
        if (loading) {
            return;
        }
        loading = true;
        Request<String> request = new StringRequest(Request.Method.GET, AppConfig.CHANNELS_URL,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        // Cleared before parsing, so a listener that calls load from its callback
                        // can start a new request while the map is still null.
                        loading = false;
                        String json = ResponseDecoder.decodeArray(response);
                        try {
                            // A blank body or a JSON error leaves channels as they were, and the
                            // listeners are still notified, so they must cope with a null map.
                            if (json != null) {
                                channels = parseChannels(new JSONArray(json));
                            }
                        } catch (JSONException e) {
                            Log.w(TAG, "channel list: " + e.getMessage());
                        }
                        notifyListeners();
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                loading = false;
                // Listeners hear of the failure too, so they can stop waiting; the map is left
                // unchanged.
                CalendarRepository.showError(context, error);
                notifyListeners();
            }
        });
        // The first timeout is 5 s, with up to 3 retries. With multiplier 1, Volley doubles the
        // timeout on each retry, giving 5, 10, 20 and 40 s.
        request.setRetryPolicy(new DefaultRetryPolicy(5000, 3, 1f));
        RequestManager.getInstance(AppController.getInstance()).addToRequestQueue(request, TAG);
    }

    public void refresh() {
        load();
    }

    /**
     * Forgets the channels (the zone changed) and requests them again.
     */
    public void reset() {
        // If a request is already under way, load only returns, and that request's answer fills
        // the map.
        channels = null;
        load();
    }

    private void notifyListeners() {
        // Iterates over a copy, so listeners that add themselves or call release during the
        // callback do not disturb the loop.
        for (DataListener listener : new ArrayList<>(listeners)) {
            listener.onChannelsChanged();
        }
    }

    /**
     * A record without id, nome or gruppo is dropped; the other fields have the wire defaults.
     */
    private static HashMap<Integer, Canale> parseChannels(JSONArray array) {
        // A LinkedHashMap keeps the server's order; a repeated id replaces the earlier record but
        // keeps the first one's position.
        HashMap<Integer, Canale> map = new LinkedHashMap<>();
        for (int i = 0; i < array.length(); i++) {
            JSONObject o = array.optJSONObject(i);
            // Entries that are not JSON objects are skipped silently.
            if (o == null) continue;
            try {
                int id = o.getInt("id");
                // 9999 is the "no number" value that LcnFormatter recognises.
                map.put(id, new Canale(id, o.getString("nome"), o.getString("gruppo"),
                        o.optInt("lcn", 9999), o.optInt("lcn2", 9999), o.optString("colore", ""),
                        o.optBoolean("nascosto", false), o.optString("live", "")));
            } catch (JSONException e) {
                Log.w(TAG, "channel dropped: " + o);
            }
        }
        return map;
    }

    /**
     * Null until the channel list has arrived.
     */
    public HashMap<Integer, Canale> getMapCanali() {
        // Returns the repository's own map, not a copy, so changes made by a caller are seen by
        // every lookup.
        return channels;
    }

    public HashMap<Integer, Canale> getChannelMap() {
        return getMapCanali();
    }

    /**
     * Hidden channels too: the loaders skip them themselves.
     */
    public Canale getChannel(int id) {
        return channels != null ? channels.get(id) : null;
    }

    public Canale getCanale(int id) {
        return getChannel(id);
    }

    public Canale getChannelByLcn(int lcn) {
        if (channels != null) {
            for (Canale c : channels.values()) {
                // When numbers repeat, the first visible channel in server order wins.
                if (!c.isNascosto() && c.getLcn() == lcn) return c;
            }
        }
        return null;
    }

    /**
     * By the alternate channel number, tried when no channel has the number as its LCN.
     */
    public Canale getChannelByNumber(int number) {
        if (channels != null) {
            for (Canale c : channels.values()) {
                if (!c.isNascosto() && c.getAlternateLcn() == number) return c;
            }
        }
        return null;
    }

    /**
     * By the whole name, in any case.
     */
    public Canale getChannelByName(String name) {
        if (channels != null) {
            for (Canale c : channels.values()) {
                // The argument is trimmed but the channel's name is not, and the argument must not
                // be null.
                if (!c.isNascosto() && c.getName().equalsIgnoreCase(name.trim())) return c;
            }
        }
        return null;
    }

    /**
     * The groups of the visible channels in the server's order, after the favourites' name when
     * there are favourites; empty until the channels have arrived. A new list on every call.
     */
    public ArrayList<String> getGroupNames() {
        ArrayList<String> names = new ArrayList<>();
        if (channels == null) {
            return names;
        }
        if (!FavoriteStore.getInstance(context).isEmpty()) {
            names.add(context.getString(R.string.preferiti));
        }
        for (Canale c : channels.values()) {
            // Each group appears once, at the place of its first visible channel.
            if (!c.isNascosto() && !names.contains(c.getGruppo())) {
                names.add(c.getGruppo());
            }
        }
        return names;
    }

    /**
     * The visible channels of a group; for the favourites' name, the favourites in their order.
     */
    public ListaCanali getChannels(String group) {
        ListaCanali list = new ListaCanali();
        if (channels == null) {
            return list;
        }
        if (group.equals(context.getString(R.string.preferiti))) {
            for (Pair<Integer, Integer> favourite : FavoriteStore.getInstance(context).getOrderedFavourites()) {
                // Favourite ids that the map does not know, or whose channel is hidden, are
                // skipped, so the list can be shorter than the store.
                Canale c = channels.get(favourite.first);
                if (c != null && !c.isNascosto()) list.add(c);
            }
        } else {
            for (Canale c : channels.values()) {
                // Group names are compared case-sensitively.
                if (!c.isNascosto() && c.getGruppo().equals(group)) list.add(c);
            }
        }
        return list;
    }
}
