/*
 * Lists drawer entries from the list handed in, in its order, inflating one row per position: the
 * row at AppConfig.drawerIndex gets an empty layout with no icon or title, and every other row
 * gets an icon resource and a title from its DrawerItem.
 */
package app.guide;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalleren.guidatv.AppController;
import com.dalleren.guidatv.no.R;

import java.util.ArrayList;

import config.AppConfig;
import app.model.DrawerItem;

public class DrawerListAdapter extends BaseAdapter {

    private Context context;
    private ArrayList<DrawerItem> drawerItem;

    public DrawerListAdapter(Context context, ArrayList<DrawerItem> drawerItem) {
        super();
        this.context = context;
        this.drawerItem = drawerItem;
    }

    @Override
    public int getCount() {
        return drawerItem.size();
    }

    @Override
    public Object getItem(int i) {
        // The index is used directly, so a position outside the list makes ArrayList throw
        // IndexOutOfBoundsException.
        return drawerItem.get(i);
    }

    @Override
    public long getItemId(int i) {
        // The row id is simply the position, so ids shift if items are inserted or removed.
        return i;
    }

    @Override
    public View getView(int position, View view, ViewGroup viewGroup) {

        View convertView = view;
        LayoutInflater mInflater = (LayoutInflater)
                context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // Read on every call, so a change to AppConfig.drawerIndex moves the empty row the next
        // time the list redraws.
        int iapPosition = AppConfig.drawerIndex;

        // Both layouts are inflated with a null parent, so inflate applies no layout parameters
        // from a parent to the row's root.
        if (position == iapPosition) {
            convertView = mInflater.inflate(R.layout.drawer_list_item_empty, null);

        } else {
            convertView = mInflater.inflate(R.layout.drawer_list_item, null);
            ImageView icon = convertView.findViewById(R.id.icon);
            TextView title = convertView.findViewById(R.id.title);

            icon.setImageResource(drawerItem.get(position).getIconRes());
            if (position == iapPosition) {
                RequestManager requestManager = RequestManager.getInstance(AppController.getContext());
                boolean status = requestManager.isAdsFree();
                if (status) {
                    title.setText(context.getString(R.string.manage_subscription));

                } else {
                    title.setText(drawerItem.get(position).getTitle());
                    title.setTypeface(null, Typeface.ITALIC);
                    int lightBlue = Color.rgb(204, 229, 255);
                    title.setTextColor(lightBlue);
                }
            } else {
                title.setText(drawerItem.get(position).getTitle());
            }

        }

        return convertView;
    }
}
