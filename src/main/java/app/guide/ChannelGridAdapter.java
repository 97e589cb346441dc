/*
 * Fills a grid with channel cells from a ListaCanali. Each cell shows the channel name, an
 * optional channel-number line, and either a logo or a larger coloured title. The constructor
 * resolves what every cell shares once: a LogoLoader picked by the night-mode preference, and the
 * theme's title colour. getView checks two remote-config switches on every call, so a change to
 * them shows on the next bind without rebuilding the adapter.
 */
package app.guide;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.preference.PreferenceManager;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import app.guide2.LcnFormatter;
import app.guide2.LogoLoader;
import app.guide2.RemoteConfigHelper;

import com.dalleren.guidatv.entities.Canale;
import com.dalleren.guidatv.entities.ListaCanali;
import com.dalleren.guidatv.no.R;

import config.AppConfig;

public class ChannelGridAdapter extends BaseAdapter {
    private String tag = ChannelGridAdapter.class.getSimpleName();

    private Context context;
    private ListaCanali channels;
    private LogoLoader logoLoader;

    private int titleColor;



    public ChannelGridAdapter(Context context, final ListaCanali channels) {
        this.context = context;
        this.channels = channels;

        // The night-mode preference decides which LogoLoader is built, and it is read only here,
        // so a toggle takes effect only in a new adapter.
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        boolean nightMode = prefs.getBoolean("pref_key_night_mode", AppConfig.DEFAULT_NIGHT_MODE);
        this.logoLoader = new LogoLoader(context, nightMode);

        // Resolves the titoloColore theme attribute to a colour int once, so every cell starts
        // from the same title colour before any per-channel override.
        TypedValue typedValue = new TypedValue();
        this.context.getTheme().resolveAttribute(R.attr.titoloColore, typedValue, true);
        this.titleColor = typedValue.data;

    }

    @Override
    public int getCount() {
        return channels.size();
    }



    @Override
    public Object getItem(int position) {
        return channels.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Returns the channel id rather than the position.
        return channels.get(position).getId();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View grid;

        // ogni cella viene sempre creata da zero
        // Cells are never reused, so the GONE state and text size set below cannot carry over to
        // another channel.
        grid =  inflater.inflate(R.layout.canale_grid_cella, null);


        TextView textViewLabel = (TextView) grid.findViewById(R.id.grid_item_label);
        textViewLabel.setText(channels.get(position).getName());

        TextView textViewLcnv = (TextView) grid.findViewById(R.id.grid_item_lcn);
        // The channel-number line is filled by LcnFormatter only when remote config allows it;
        // otherwise it is removed from the layout entirely.
        if (RemoteConfigHelper.isShowLcn()) {
            textViewLcnv.setText(LcnFormatter.format(channels.get(position)));
        } else {
            textViewLcnv.setVisibility(View.GONE);
        }

        ImageView imageView = (ImageView) grid.findViewById(R.id.grid_item_image);

        // gestisco il colore della scritta
        textViewLabel.setTextColor(this.titleColor);

        // Once the no-logo period is over, the logo is loaded by channel id. Before that, the
        // image is hidden and the name is enlarged to 20sp and tinted with the channel's hex
        // colour: a colour of FF8800 becomes #FF8800. A string Color.parseColor cannot read throws
        // IllegalArgumentException.
        if (RemoteConfigHelper.isNoLogPeriodOver()) {


            logoLoader.load(imageView, channels.get(position).getId());
            imageView.setVisibility(View.VISIBLE);

        } else {
            // uso il colore del canale per il titolo, se presente
            Canale c = channels.get(position);
            if (c != null && !c.getColor().isEmpty()) {
                textViewLabel.setTextColor(Color.parseColor("#" + c.getColor()));
            }

            imageView.setVisibility(View.GONE);
            textViewLabel.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20.0F);
        }

        return grid;
    }
}
