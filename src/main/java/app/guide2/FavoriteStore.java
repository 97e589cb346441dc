/*
 * Holds the favourite channels as id-to-order entries in one process-wide instance, which the
 * constructor reads once from preferences. add and remove change only memory; save writes the
 * whole map back, and saveOrder and updateChannels call it themselves. Readers get the favourites
 * sorted by their order value. ChannelRepository supplies the names and visibility used by
 * getChannelName and getTabParam.
 */
package app.guide2;

import android.content.Context;
import android.preference.PreferenceManager;

import androidx.core.util.Pair;

import com.dalleren.guidatv.entities.Canale;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The favourite channels, each with its order, kept in the default preferences under "preferiti"
 * as "id:order,id:order". A new favourite takes its channel number as order, so favourites follow
 * the channel numbers until the user sorts them. Changes stay in memory until save().
 */
public class FavoriteStore {

    private static final String KEY = "preferiti";
    private static FavoriteStore instance;

    private final Context context;
    /**
     * Iteration follows insertion order, not the order values; getOrderedFavourites sorts by
     * value.
     */
    private final LinkedHashMap<Integer, Integer> favourites = new LinkedHashMap<>();

    FavoriteStore(Context context) {
        this.context = context.getApplicationContext();
        String saved = PreferenceManager.getDefaultSharedPreferences(this.context).getString(KEY, "");
        // "3:12,7:5" gives {3=12, 7=5}. Entries without exactly one colon are dropped, and a
        // non-numeric part makes Integer.valueOf throw.
        for (String entry : saved.split(",")) {
            String[] idOrder = entry.split(":");
            if (idOrder.length == 2) {
                favourites.put(Integer.valueOf(idOrder[0]), Integer.valueOf(idOrder[1]));
            }
        }
    }

    public static synchronized FavoriteStore getInstance(Context context) {
        if (instance == null) {
            instance = new FavoriteStore(context);
        }
        return instance;
    }

    public boolean isEmpty() {
        return favourites.isEmpty();
    }

    public boolean isFavorite(int channelId) {
        return favourites.containsKey(channelId);
    }

    public boolean isFavourite(int channelId) {
        return isFavorite(channelId);
    }

    /**
     * Re-adding a favourite changes its order but keeps its place in the map.
     */
    public void add(int channelId, int order) {
        favourites.put(channelId, order);
    }

    public void remove(int channelId) {
        favourites.remove(channelId);
    }

    /**
     * The order of a favourite, null for another channel.
     */
    public Integer getOrder(int channelId) {
        return favourites.get(channelId);
    }

    public void save() {
        // Writes the "id:order" pairs in map order, so {3=12, 7=5} becomes "3:12,7:5".
        StringBuilder saved = new StringBuilder();
        for (Map.Entry<Integer, Integer> e : favourites.entrySet()) {
            if (saved.length() > 0) saved.append(',');
            saved.append(e.getKey()).append(':').append(e.getValue());
        }
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString(KEY, saved.toString()).apply();
    }

    /**
     * (channel id, order) pairs, by order.
     */
    public ArrayList<Pair<Integer, Integer>> getOrderedFavourites() {
        ArrayList<Pair<Integer, Integer>> ordered = new ArrayList<>();
        for (Map.Entry<Integer, Integer> e : favourites.entrySet()) {
            ordered.add(new Pair<>(e.getKey(), e.getValue()));
        }
        // Collections.sort is stable, so favourites with equal orders keep their map order; {3=12,
        // 7=5} gives (7,5) then (3,12).
        Collections.sort(ordered, new Comparator<Pair<Integer, Integer>>() {
            @Override
            public int compare(Pair<Integer, Integer> p1, Pair<Integer, Integer> p2) {
                return p1.second.compareTo(p2.second);
            }
        });
        return ordered;
    }

    public ArrayList<Integer> getFavouriteIds() {
        ArrayList<Integer> ids = new ArrayList<>();
        for (Pair<Integer, Integer> favourite : getOrderedFavourites()) {
            ids.add(favourite.first);
        }
        return ids;
    }

    /**
     * Numbers the listed favourites 0, 1, 2... in the list's order, the ones not listed after
     * them in their old order, and saves.
     */
    public void saveOrder(ArrayList<Pair<Long, String>> items) {
        LinkedHashMap<Integer, Integer> sorted = new LinkedHashMap<>();
        for (Pair<Long, String> item : items) {
            // The ids in the list are Long and are narrowed with intValue; ids that are not
            // favourites are ignored.
            int id = item.first.intValue();
            // Favourites {3=12, 7=5, 9=20} with items 9, 3 give 9=0 and 3=1, then 7=2 from the
            // loop below.
            if (favourites.containsKey(id)) sorted.put(id, sorted.size());
        }
        // Still reads the old orders, because favourites is cleared only afterwards.
        for (Integer id : getFavouriteIds()) {
            if (!sorted.containsKey(id)) sorted.put(id, sorted.size());
        }
        favourites.clear();
        favourites.putAll(sorted);
        save();
    }

    public String getChannelName(int channelId) {
        // Null before the channel list arrives, or for an unknown id.
        Canale canale = ChannelRepository.getInstance(context).getChannel(channelId);
        return canale != null ? canale.getName() : null;
    }

    /**
     * The server's favourites parameter: the ids of the favourites the repository knows and
     * shows, in their order, joined by "," (e.g. "3,7,12").
     */
    public String getTabParam(ChannelRepository channelRepository) {
        StringBuilder tab = new StringBuilder();
        for (Integer id : getFavouriteIds()) {
            Canale canale = channelRepository.getChannel(id);
            // Hidden or unknown channels are left out, so before the list arrives the result is
            // empty.
            if (canale != null && !canale.isNascosto()) {
                if (tab.length() > 0) tab.append(',');
                tab.append(id);
            }
        }
        return tab.toString();
    }

    public String getFavoritesTab(ChannelRepository channelRepository) {
        return getTabParam(channelRepository);
    }

    /**
     * Drops the favourites whose channel is no longer in the channel list, and saves.
     */
    public void updateChannels(HashMap<Integer, Canale> channels) {
        if (channels == null) {
            // A list that has not arrived yet leaves the favourites untouched instead of removing
            // them all.
            return;
        }
        // keySet is a view of the map, so retainAll removes the entries themselves; save runs even
        // when nothing was removed.
        favourites.keySet().retainAll(channels.keySet());
        save();
    }
}
