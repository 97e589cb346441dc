/*
 * Binds the programmes that have scheduled notifications into RecyclerView rows. Each row looks up
 * its channel in ChannelRepository for the name, colour and channel number. It shows either the
 * logo or the name depending on RemoteConfigHelper, formats the day and times, and draws a bar for
 * how far the programme has run. The logo loader is built once with the night-mode preference read
 * in the constructor, so an existing adapter does not see later changes to it.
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
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.dalleren.guidatv.AppController;
import com.dalleren.guidatv.entities.Canale;
import com.dalleren.guidatv.entities.ProgrammaTV;
import com.dalleren.guidatv.no.R;

import java.text.DateFormat;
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
import app.data.AlarmList;
import app.model.ProgressInfo;

public class NotificationsAdapter extends RecyclerView.Adapter<NotificationsAdapter.ItemViewHolder> {

    /**
     * Used only as the tag when a parse failure is logged in debug builds.
     */
    private String logTag = ProgramListAdapter2.class.getSimpleName();

    private AlarmList programs;
    private LogoLoader logoLoader;
    private ChannelRepository channelManager;

    /**
     * Holds each row's child views so binding does not repeat findViewById calls.
     */
    public class ItemViewHolder extends RecyclerView.ViewHolder {
        public ImageView channelLogo;
        public TextView channelName;
        public TextView title;
        public TextView genre;
        public TextView date;
        public TextView startTime;
        public TextView endTime;
        public TextView lcn;
        public ProgressBar progressBar;

        public ItemViewHolder(View v){

            super(v);
            channelLogo = v.findViewById(R.id.iconaCanale);
            channelName = v.findViewById(R.id.nomeCanale);
            title = v.findViewById(R.id.titolo);
            genre = v.findViewById(R.id.genere);
            date = v.findViewById(R.id.data);
            startTime = v.findViewById(R.id.ora);
            endTime = v.findViewById(R.id.oraFine);
            lcn = v.findViewById(R.id.lcn);
            progressBar = v.findViewById(R.id.progressBar);
        }
    }

    /**
     * The list is kept by reference and read directly by getItemCount and binding, so any change
     * to it needs a matching notify call.
     */
    public NotificationsAdapter(AlarmList programmiTV) {
        this.programs = programmiTV;

        Context context = AppController.getAppContext();
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        boolean nightMode = preferences.getBoolean("pref_key_night_mode", AppConfig.DEFAULT_NIGHT_MODE);

        logoLoader = new LogoLoader(AppController.getAppContext(), nightMode);
        channelManager = ChannelRepository.getInstance(AppController.getAppContext());
    }

    /**
     * Parses start, end and now with the "yyyy-MM-dd HH:mm" pattern and lets
     * DateFormatter.getProgress work out the max and progress. A null result hides the bar.
     */
    private void updateProgressBar(ItemViewHolder holder, int position) {
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm");
        Calendar cal = Calendar.getInstance();
        try {
            // Now is formatted and parsed back so it is cut to whole minutes like the programme
            // times, e.g. 21:37:42 becomes 21:37. The start uses getDate and the end uses
            // getEndDate, so a programme running past midnight ends on the right day.
            ProgressInfo progressInfo = DateFormatter.getProgress(formatter.parse(programs.get(position).getDate() + " " + programs.get(position).getStartTime()), formatter.parse(programs.get(position).getEndDate() + " " + programs.get(position).getEndTime()), formatter.parse(formatter.format(cal.getTime())));
            if (progressInfo != null) {
                // Zeroed first so values from the programme this reused holder showed before do
                // not carry over.
                holder.progressBar.setMax(0);
                holder.progressBar.setProgress(0);
                holder.progressBar.setMax(progressInfo.getMax());
                holder.progressBar.setProgress(progressInfo.getProgress());
                holder.progressBar.setVisibility(View.VISIBLE);
            } else {
                holder.progressBar.setMax(0);
                holder.progressBar.setProgress(0);
                holder.progressBar.setVisibility(View.GONE);
            }
        } catch (ParseException e) {
            // On a parse failure the bar keeps whatever state it had, and only a debug log is
            // written.
            if (AppConfig.DEBUG) Log.d(logTag, e.getMessage());
        }
    }

    @Override
    public void onBindViewHolder(ItemViewHolder holder, int position) {

        // Variable declaration
        ProgrammaTV program = programs.get(position);
        // Reset to the default grey on every bind, because a holder reused from a coloured channel
        // would otherwise keep that colour.
        holder.channelName.setTextColor(Color.parseColor("#ff8b8680"));

        // Cerca nella lista canali il canale corrispondente
        Canale channel = channelManager.getChannel(program.getChannelId());
        if (channel != null) {

            // Aggiunge la descrizione del logo (per accessibilità)
            holder.channelLogo.setContentDescription(channel.getName());

            // Aggiunge il nome del canale sotto l'immagine
            holder.channelName.setText(channel.getName());
            if (!channel.getColor().isEmpty()) {
                // The stored colour has no leading '#', e.g. "ff0000" becomes "#ff0000".
                holder.channelName.setTextColor(Color.parseColor("#" + channel.getColor()));
            }
        } else {
            // An unknown channel leaves no name from the row's previous programme.
            holder.channelLogo.setContentDescription(null);
            holder.channelName.setText("");
        }

        // Aggiunge l'immagine del logo
        if (RemoteConfigHelper.isNoLogPeriodOver()) {
            // Here the name view is hidden, so the name appears only as the logo's content
            // description.
            logoLoader.load(holder.channelLogo, program.getChannelId());

            // Mostra immagine logo canale
            holder.channelLogo.setVisibility(View.VISIBLE);
            holder.channelName.setVisibility(View.GONE);

        } else {

            // Mostra nome canale
            holder.channelLogo.setVisibility(View.GONE);
            // The text size is set only in this branch, where the name is the row's only channel
            // label.
            holder.channelName.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
            holder.channelName.setVisibility(View.VISIBLE);
        }

        // Titolo del programma
        holder.title.setText(program.getTitle());

        DateFormat sdf1 = new SimpleDateFormat("yyyy-MM-dd");
        // If the date fails to parse, the day label stays empty rather than showing a value from
        // an earlier bind.
        String day = "";
        try {
            day = DateFormatter.formatDayName(sdf1.parse(program.getDate()));
        } catch (ParseException ignored) {
        }
        holder.date.setText(day);
        holder.startTime.setText(CalendarRepository.formatTime(program.getStartTime(), AppController.getAppContext()));
        holder.endTime.setText(CalendarRepository.formatTime(program.getEndTime(), AppController.getAppContext()));

        if (!RemoteConfigHelper.isShowLcn()) {
            holder.lcn.setVisibility(View.GONE);
        } else {
            // The channel is looked up again by id, so LcnFormatter receives null for an unknown
            // channel.
            String lcn = LcnFormatter.format(channelManager.getChannel(program.getChannelId()));
            holder.lcn.setText(lcn);
        }

        // Genere del programma
        if (program.getGenre().isEmpty()) {
            holder.genre.setVisibility(View.GONE);
        } else {
            // Genre and detail are joined with a space, e.g. "Film" and "Drama" become "Film
            // Drama".
            holder.genre.setText(program.getGenre() + " " + program.getGenreDetail());
            holder.genre.setVisibility(View.VISIBLE);
        }

        // Barra del tempo
        updateProgressBar(holder, position);
    }

    @Override
    public ItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        // Create a new view.
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.gestione_notifiche_elemento_lista, parent, false);

        return new ItemViewHolder(v);
    }

    @Override
    public int getItemCount() {
        return programs.size();
    }
}
