/*
 * Backs a drag-to-reorder list of favourite channels, each held as a pair of channel id and
 * display name. The constructor hands the list to DragItemAdapter and makes one LogoLoader from
 * the night-mode preference; onCreateViewHolder inflates the given layout, and onBindViewHolder
 * fills in the name, loads the logo by channel id and tags the row view with its pair. Dragging
 * starts from the grab handle id, or by long press when so configured.
 */
package app.guide;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalleren.guidatv.no.R;
import com.woxthebox.draglistview.DragItemAdapter;

import java.util.ArrayList;

import config.AppConfig;
import app.guide2.LogoLoader;
import androidx.core.util.Pair;

public class FavoritesDragAdapter extends DragItemAdapter<Pair<Long, String>, FavoritesDragAdapter.ItemViewHolder> {

    private int itemLayout;
    private int grabHandleId;
    private boolean dragOnLongPress;
    private LogoLoader logoHelper;

    /**
     * dragOnLongPress turns on drag by long press and is handed to every view holder.
     */
    FavoritesDragAdapter(ArrayList<Pair<Long, String>> list, int layoutId, int grabHandleId, boolean dragOnLongPress, Context context) {
        super();
        itemLayout = layoutId;
        this.grabHandleId = grabHandleId;
        this.dragOnLongPress = dragOnLongPress;
        setItemList(list);
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        // The preference is read only here, so a night-mode change reaches the logos only when a
        // new adapter is built.
        boolean nightMode = sp.getBoolean("pref_key_night_mode", AppConfig.DEFAULT_NIGHT_MODE);
        logoHelper = new LogoLoader(context, nightMode);
    }

    @Override
    public void onBindViewHolder(ItemViewHolder holder, int position) {
        super.onBindViewHolder(holder, position);
        String text = mItemList.get(position).second;
        holder.titleView.setText(text);
        logoHelper.loadLogo(holder.getIconView(), mItemList.get(position).first.intValue());

        // The row's tag is the bound pair itself, so code holding the view can recover its item.
        holder.itemView.setTag(mItemList.get(position));
    }

    @Override
    public ItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(itemLayout, parent, false);
        return new ItemViewHolder(view);
    }

    @Override
    public long getUniqueItemId(int position) {
        // The channel id doubles as the stable item id, so each id should appear at most once in
        // the list.
        return mItemList.get(position).first;
    }

    class ItemViewHolder extends DragItemAdapter.ViewHolder {
        TextView titleView;
        ImageView iconView;

        ItemViewHolder(View itemView) {
            super(itemView, grabHandleId, dragOnLongPress);
            // Both ids come from the app's R. The layout given as layoutId must contain both.
            titleView = itemView.findViewById(R.id.text);
            iconView = itemView.findViewById(R.id.image);
        }

        ImageView getIconView() {
            return iconView;
        }

        @Override
        public void onItemClicked(View view) {
        }

        @Override
        public boolean onItemLongClicked(View view) {
            return true;
        }
    }
}
