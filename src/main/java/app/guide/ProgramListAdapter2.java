/*
 * Binds a list of TV programs to rows that show the channel name or logo, start and end time,
 * title, genre, an optional channel number and a progress bar for how much of the program has
 * aired. getView looks up each program's channel in ChannelRepository and lets RemoteConfigHelper
 * decide between logo and name and whether the channel number shows; updateProgress then places
 * the bar against the current clock. The night-mode preference and the theme's title color are
 * read once in the constructor and reused for every row.
 */
package app.guide;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.preference.PreferenceManager;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.dalleren.guidatv.entities.Canale;
import com.dalleren.guidatv.entities.ListaProgrammiTV;
import com.dalleren.guidatv.no.R;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;

import config.AppConfig;
import app.guide2.CalendarRepository;
import app.guide2.ChannelRepository;
import app.guide2.DateFormatter;
import app.guide2.LcnFormatter;
import app.guide2.LogoLoader;
import app.guide2.RemoteConfigHelper;
import app.model.ProgressInfo;

public class ProgramListAdapter2 extends BaseAdapter {

    private String tag = ProgramListAdapter2.class.getSimpleName();

    private ListaProgrammiTV programs;
    private Context context;
    private LogoLoader iconLoader;
    private ChannelRepository channelManager;
    private int titleColor;

    public ProgramListAdapter2(Context context, ListaProgrammiTV programs) {
        this.programs = programs;
        this.context = context;
        this.channelManager = ChannelRepository.getInstance(context);
        SharedPreferences sharedPref = PreferenceManager.
                getDefaultSharedPreferences(this.context);
        boolean nightMode = sharedPref.getBoolean("pref_key_night_mode", AppConfig.DEFAULT_NIGHT_MODE);
        this.iconLoader = new LogoLoader(this.context, nightMode);

        TypedValue typedValue = new TypedValue();
        // The resolved color becomes the default name color, reset on every row before a channel
        // color may override it, so recycled rows don't keep an earlier channel's color.
        this.context.getTheme().resolveAttribute(R.attr.titoloColore, typedValue, true);
        titleColor = typedValue.data;
    }


    private void updateProgress(View view, int position) {
        // Start and end are built by joining date and time strings with a space, so getDataInizio
        // must give yyyy-MM-dd and getOraInizio must give HH:mm, and likewise for the end.
        SimpleDateFormat sqlFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm");
        Calendar calendar = Calendar.getInstance();
        try {
            ProgressInfo pi = DateFormatter.getProgress(sqlFormat.parse(programs.get(position).getDataInizio() + " " + programs.get(position).getOraInizio()),
                    sqlFormat.parse(programs.get(position).getDataFine() + " " + programs.get(position).getOraFine()),
                    sqlFormat.parse(sqlFormat.format(calendar.getTime())));

            ProgressBar pb = view.findViewById(R.id.progressBar);

            if (pi != null) {
                // Max is set before progress so the new progress isn't clamped by a recycled row's
                // older, smaller max.
                pb.setMax(0);
                pb.setProgress(0);
                pb.setMax(pi.getMax());
                pb.setProgress(pi.getProgress());

                try {
                    // For example, a progress of 30 out of a max of 120 gives 25.0, read out as
                    // "25 %".
                    float percentage = ((float) pi.getProgress() / pi.getMax()) * 100.0f;
                    String progress_description = Math.round(percentage) + " %";
                    pb.setContentDescription(progress_description);
                } catch (Exception e) {
                }

                pb.setVisibility(View.VISIBLE);
            } else {
                pb.setMax(0);
                pb.setProgress(0);
                pb.setVisibility(View.GONE);
            }

        } catch (ParseException e) {
            if (AppConfig.DEBUG) {
                String error = e.getMessage();
                Log.d(tag, error);
            }
        }
    }

    @Override
    public int getCount() {
        return programs.size();
    }

    @Override
    public Object getItem(int position) {
        return programs.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Row ids are program ids rather than positions.
        return programs.get(position).getId();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (context == null) {
            return null;
        }
        // Rows are recycled, which is why the views below are reset or overwritten on each call.
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) this.context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.in_onda_elemento_lista,
                    null);
        }

        ImageView imageView = convertView.findViewById(R.id.iconaCanale);
        imageView.setVisibility(View.GONE);
        TextView nomeCanale = convertView.findViewById(R.id.nomeCanale);
        Canale canale = channelManager.getChannel(programs.get(position).getIdCanale());
        nomeCanale.setTextColor(titleColor);

        if (canale != null) {
            imageView.setContentDescription(canale.getNome());
            nomeCanale.setText(canale.getNome());
            // The color is stored without '#'; for example "FF0000" becomes "#FF0000" before
            // Color.parseColor, and an empty value keeps the theme color.
            String color = canale.getColore();
            if (!color.isEmpty()) {
                color = "#" + color;
                nomeCanale.setTextColor(Color.parseColor(color));
            }
        }


        // When true, the logo replaces the name; otherwise only the name shows.
        boolean status = RemoteConfigHelper.isNoLogPeriodOver();
        if (status) {
            iconLoader.loadLogo(imageView, programs.get(position).getIdCanale());
            imageView.setVisibility(View.VISIBLE);
            nomeCanale.setVisibility(View.GONE);
        } else {
            imageView.setVisibility(View.GONE);
            nomeCanale.setVisibility(View.VISIBLE);
        }

        TextView ora = convertView.findViewById(R.id.ora);
        ora.setText(CalendarRepository.formatTime(programs.get(position).getOraInizio(), this.context));

        TextView oraFine = convertView.findViewById(R.id.oraFine);
        oraFine.setText(CalendarRepository.formatTime(programs.get(position).getOraFine(), this.context));

        TextView titolo = convertView.findViewById(R.id.titolo);
        titolo.setText(programs.get(position).getTitolo());

        TextView testoGenere = convertView.findViewById(R.id.genere);
        // Genre and subgenre are joined with a space; an empty genre hides the line even when a
        // subgenre exists.
        if (programs.get(position).getGenere().isEmpty()) {
            testoGenere.setVisibility(View.GONE);
        } else {
            testoGenere.setText(programs.get(position).getGenere() + " " + programs.get(position).getSottogenere());
            testoGenere.setVisibility(View.VISIBLE);
        }

        TextView lcnTextView = convertView.findViewById(R.id.lcn);
        if (!RemoteConfigHelper.isShowLcn()) {
            lcnTextView.setVisibility(View.GONE);
        } else {
            final String lcn = LcnFormatter.formatLcn(canale);
            lcnTextView.setText(lcn);
            lcnTextView.setVisibility(View.VISIBLE);
        }

        // Progress is measured when the row is bound, so the bar moves only when getView runs
        // again.
        updateProgress(convertView, position);

        return convertView;
    }
}
