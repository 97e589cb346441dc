/*
 * Binds channels into grid cells that each carry a favourite checkbox, and writes every tick or
 * untick straight to FavoriteStore. The logo and colour presentation matches ChannelGridAdapter,
 * but this adapter recycles convertView. Each bind therefore reassigns the title colour, checkbox
 * state and click listener a previous channel left on the cell. The store, logo loader and theme
 * title colour are obtained once in the constructor and reused for every cell.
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
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import app.guide2.FavoriteStore;
import app.guide2.LogoLoader;
import app.guide2.RemoteConfigHelper;

import com.dalleren.guidatv.entities.Canale;
import com.dalleren.guidatv.entities.ListaCanali;
import com.dalleren.guidatv.no.R;

import config.AppConfig;

public class FavouriteChannelAdapter extends BaseAdapter {
    private String tag = FavouriteChannelAdapter.class.getSimpleName();

    private Context context;
    private ListaCanali channels;
    private LogoLoader logoLoader;
    private FavoriteStore favouritesManager;

    private int titleColor;


    public FavouriteChannelAdapter(Context context, final ListaCanali channels) {
        this.context = context;
        this.channels = channels;
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        boolean nightMode = prefs.getBoolean("pref_key_night_mode", AppConfig.DEFAULT_NIGHT_MODE);
        this.logoLoader = new LogoLoader(context, nightMode);
        // The store from FavoriteStore.getInstance is kept for both reading checkbox state and
        // writing changes.
        this.favouritesManager = FavoriteStore.getInstance(context);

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
        return channels.get(position).getId();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View grid;

        // A recycled cell still holds whatever the previous channel set on it. That is why colour,
        // checkbox state and listener are assigned again below.
        if (convertView == null) {
            grid =  inflater.inflate(R.layout.seleziona_preferiti_grid_cella, null);
        } else {
            grid = convertView;
        }


        TextView textViewLabel = (TextView) grid.findViewById(R.id.grid_item_label);
        textViewLabel.setText(channels.get(position).getName());

        ImageView imageView = (ImageView) grid.findViewById(R.id.grid_item_image);

        // salvo alcune informazioni in variabili sempice (per poterle utilizzare negli ascoltatori)
        final int channelId = channels.get(position).getId();
        // Chooses the number saved with a new favourite: the main LCN unless it equals 9999, then
        // the alternate LCN unless it equals 9999, otherwise the channel id. LCN 9999 with
        // alternate 105 saves 105; both 9999 with id 42 saves 42.
        final int lcn = channels.get(position).getLcn() != 9999 ?
            channels.get(position).getLcn() :
                (channels.get(position).getAlternateLcn() != 9999  ?
                        channels.get(position).getAlternateLcn() :
                        channelId
                );

        // gestisco il colore della scritta
        textViewLabel.setTextColor(this.titleColor);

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

        CheckBox checkBox = (CheckBox) grid.findViewById(R.id.grid_item_checkBox);
        // The box is set from the store on each bind. A new listener then replaces the old one,
        // capturing this position's channelId and lcn, so a recycled cell does not act on its
        // previous channel.
        checkBox.setChecked(favouritesManager.isFavourite(channelId));
        checkBox.setOnClickListener(new View.OnClickListener() {
            @Override
        public void onClick(View v) {
                // By the time onClick runs the box has already toggled, so isChecked gives the new
                // state: checked adds the channel with its number, unchecked removes it.
                if (checkBox.isChecked()) {
                    favouritesManager.add(channelId, lcn);
                } else {
                    favouritesManager.remove(channelId);
                }
                favouritesManager.save(); // Salva immediatamente i cambiamenti
            }
        });

        return grid;
    }
}
