/*
 * Turns a list of programs into ListView rows of two kinds: a program row, and a day separator
 * placed before each program whose start date differs from the previous one. The constructor
 * flattens the input once into items, giving each program its index in the input list and each
 * separator -1. getItemId exposes that index so click handlers can map a row back to its program.
 * getView inflates a fresh row every time and fills program rows through bindItemView, which sets
 * the channel name or logo, times, title, genre, LcnFormatter text and a progress bar.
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
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.dalleren.guidatv.entities.Canale;
import com.dalleren.guidatv.entities.ListaProgrammiTV;
import com.dalleren.guidatv.entities.ProgrammaTV;
import com.dalleren.guidatv.no.R;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

import app.guide2.CalendarRepository;
import app.guide2.ChannelRepository;
import app.guide2.DateFormatter;
import app.guide2.LcnFormatter;
import app.guide2.LogoLoader;
import app.guide2.RemoteConfigHelper;
import config.AppConfig;
import app.model.ProgressInfo;

/**
 * Adapter used to show a ListView of programs (along with separators for dates).
 * Program rows use in_onda_elemento_lista.xml, separators use separatore_lista.xml.
 */
public class ProgramListAdapter3 extends BaseAdapter {

    /**
     * Rows in display order; built once in the constructor and not changed afterwards.
     */
    private ArrayList<ProgramListItem> items = new ArrayList<>();
    private Context context;
    private String logTag = ProgramListAdapter2.class.getSimpleName();
    private LogoLoader logoLoader;
    private ChannelRepository channelRepo;
    /**
     * Theme colour for the channel name, used when the channel is unknown or has no colour of its
     * own.
     */
    private int titleColor;

    /**
     * A separator has a null program, a day label and index -1. A program row has an empty label
     * and its position in the input list.
     */
    private class ProgramListItem {
        public ProgrammaTV program;
        public String label;
        public int index;
    }

    public ProgramListAdapter3(Context context, ListaProgrammiTV programs) {
        this.context = context;
        this.channelRepo = ChannelRepository.getInstance(context);

        // helper to choose the stored logo based on the app theme (day/night)
        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context);
        boolean nightModeOn = sharedPrefs.getBoolean("pref_key_night_mode", AppConfig.DEFAULT_NIGHT_MODE);
        logoLoader = new LogoLoader(context, nightModeOn);

        // for failover color of channel name
        TypedValue typedValue = new TypedValue();
        // With true, resolveAttribute follows references, so data holds the final colour value.
        this.context.getTheme().resolveAttribute(R.attr.titoloColore, typedValue, true);
        titleColor = typedValue.data;

        // A separator is added whenever the start date changes. For example, dates A, A, B give
        // the rows: separator, 0, 1, separator, 2. An unordered list would get a separator at each
        // change.
        String currentDay = "";
        int counter = 0;
        for (ProgrammaTV program : programs) {
            if (!program.getStartDate().equals(currentDay)) {
                DateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
                String dayLabel = "";
                try {
                    // If the date does not parse, the separator is still added, with an empty
                    // label.
                    final Date curDay = sdf.parse(program.getStartDate());
                    dayLabel = DateFormatter.formatDayName(curDay);
                } catch (ParseException e1) {
                    // do nothing
                }

                ProgramListItem separatorItem = new ProgramListItem();
                separatorItem.program = null;
                separatorItem.label = dayLabel;
                separatorItem.index = -1;
                items.add(separatorItem);
            }

            ProgramListItem programItem = new ProgramListItem();
            programItem.program = program;
            programItem.label = "";
            // counter advances only for programs, so separators never shift a program's index.
            programItem.index = counter;
            items.add(programItem);

            currentDay = program.getStartDate();
            counter++;
        }
    }

    /**
     * Start and end timestamps are built from the date and time strings. The current time is cut
     * to whole minutes by formatting it with the same pattern and parsing it back.
     */
    private void setProgressBar(View v, ProgrammaTV program) {
        try {
            SimpleDateFormat smp = new SimpleDateFormat("yyyy-MM-dd HH:mm");
            Calendar calendar = Calendar.getInstance();

            ProgressInfo progressInfo = DateFormatter.getProgress(
                    smp.parse(program.getStartDate()+" "+program.getStartTime()),
                    smp.parse(program.getEndDate()+" "+program.getEndTime()),
                    smp.parse(smp.format(calendar.getTime())));
            ProgressBar progressBar = (ProgressBar) v.findViewById(R.id.progressBar);
            // A null result hides the bar.
            if (progressInfo == null) {
                progressBar.setMax(0);
                progressBar.setProgress(0);
                progressBar.setVisibility(View.GONE);
            } else {
                progressBar.setMax(0);
                progressBar.setProgress(0);
                // Max is set before progress because ProgressBar clamps progress to the current
                // max.
                progressBar.setMax(progressInfo.getMax());
                progressBar.setProgress(progressInfo.getProgress());
                try {
                    // For example, progress 30 with max 120 gives 0.25, so the description is "25
                    // %".
                    float progNorm = (float)progressInfo.getProgress()/(float)progressInfo.getMax();
                    progressBar.setContentDescription(Math.round(progNorm*100) + " %");
                } catch (Exception e) {
                    // do nothing
                }
                progressBar.setVisibility(View.VISIBLE);
            }
        } catch (ParseException e) {
            // An unparseable date or time leaves the bar as inflated; the message is logged only
            // in debug builds.
            if (AppConfig.DEBUG) { Log.d(logTag, e.getMessage()); }
        }
    }

    private void bindItemView(View rowView, ProgrammaTV program) {
        ImageView channelIcon = (ImageView) rowView.findViewById(R.id.iconaCanale);
        TextView channelName = (TextView) rowView.findViewById(R.id.nomeCanale);
        // The channel may be null, in which case the name keeps the theme colour and gets no text.
        Canale channel = channelRepo.getChannel(program.getChannelId());

        // set as default
        channelName.setTextColor(titleColor);

        if(channel != null) {
            channelIcon.setContentDescription(channel.getName());
            channelName.setText(channel.getName());
            if (!channel.getColor().isEmpty()){
                // Colours are stored without the hash, so FF0000 becomes #FF0000; parseColor
                // throws on a string it cannot read.
                channelName.setTextColor(Color.parseColor("#" + channel.getColor()));
            }
        }

        // setting channel logo
        if (RemoteConfigHelper.isNoLogPeriodOver()) {
            // calling the logo loader
            logoLoader.loadLogo(channelIcon, program.getChannelId());

            // showing icon and hiding name
            channelIcon.setVisibility(View.VISIBLE);
            channelName.setVisibility(View.GONE);
        } else {
            // Otherwise the row shows the channel name text and no logo.
            channelIcon.setVisibility(View.GONE);
            channelName.setVisibility(View.VISIBLE);
        }

        TextView time = (TextView) rowView.findViewById(R.id.ora);
        time.setText(CalendarRepository.formatTime(program.getStartTime(), context));

        TextView endtime = (TextView) rowView.findViewById(R.id.oraFine);
        endtime.setText(CalendarRepository.formatTime(program.getEndTime(), context));

        TextView title = (TextView) rowView.findViewById(R.id.titolo);
        title.setText(program.getTitle());

        TextView genreTextView = (TextView) rowView.findViewById(R.id.genere);
        // The subgenre is shown only when the genre is non-empty, joined to it by a space.
        if (program.getGenre().isEmpty()) {
            genreTextView.setVisibility(View.GONE);
        } else {
            genreTextView.setText(program.getGenre() + " " + program.getSubgenre());
            genreTextView.setVisibility(View.VISIBLE);
        }

        TextView lcnText = (TextView) rowView.findViewById(R.id.lcn);
        if (!RemoteConfigHelper.isShowLcn()) {
            lcnText.setVisibility(View.GONE);
        } else {
            // Visibility is not set here, so the layout default applies because every row is newly
            // inflated. The formatter receives the channel, which is null for an unknown id.
            lcnText.setText(LcnFormatter.format(channel));
        }

        setProgressBar(rowView, program);
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int i) {
        return items.get(i);
    }

    @Override
    public long getItemId(int i) {
        // Returns -1 for separators and the program's input index otherwise; click handlers use
        // this to skip separators.
        return items.get(i).index;
    }

    @Override
    public int getItemViewType(int pos) {
        // Type numbers must stay below getViewTypeCount, which is 2.
        return items.get(pos).program != null ? 0:1; // 0 row; 1 separator
    }

    @Override
    public View getView(int i, View view, ViewGroup parent) {
        int type = getItemViewType(i);

        // The recycled view argument is replaced by a freshly inflated row each time, so the bind
        // code can rely on layout defaults.
        LayoutInflater inflater =  (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        switch(type) {
            case 0: // ProgrammaTV row
                view = inflater.inflate(R.layout.in_onda_elemento_lista, null);
                this.bindItemView(view, items.get(i).program);
                break;

            case 1: // separator row
                view = inflater.inflate(R.layout.separatore_lista, null);
                TextView dayLabel = (TextView) view.findViewById(R.id.textSeparator);
                dayLabel.setText(items.get(i).label);
                break;

            default:
                break;
        }

        return view;
    }

    /**
     * There are two types of rows in the ListView so we have to
     * override this method.
     */
    @Override
    public int getViewTypeCount(){
        return 2;
    }
}
