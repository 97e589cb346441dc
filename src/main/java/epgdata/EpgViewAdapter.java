/*
 * Turns one day of a channel group into EPG rows. The constructor starts the load, and the loader
 * calls back onLoaded. That callback either puts the connection-error message on the grid or
 * rebuilds channels and programs in step, so index c of both lists is the same channel. It then
 * hands itself to the grid. A row appears when its channel's first programme is met.
 */
package epgdata;

import android.content.Context;

import com.dalleren.guidatv.entities.ProgrammaTV;
import com.dalleren.guidatv.epg.EPG;
import com.dalleren.guidatv.no.R;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import app.guide2.ChannelRepository;
import app.guide2.ProgramListLoader;
import epgcore.EpgAdapter;
import epgmodel.ChannelItem;
import epgmodel.ProgramItem;

/**
 * Loads one day of a channel group (ProgramListLoader's by-date request, then getProgramsForTab)
 * and hands it to the EPG grid: one row a channel, in the order the server gives them.
 */
public class EpgViewAdapter implements EpgAdapter, ProgramListLoader.ProgramsListener {

    private final Context context;
    private final EPG epg;
    private final String group;
    private final ProgramListLoader loader;
    private final List<ChannelItem> channels = new ArrayList<>();
    private final List<List<ProgramItem>> programs = new ArrayList<>();

    /** day is the Italian "dd/MM/yyyy" of CalendarRepository.getDayLabel; the server is asked for "yyyy-MM-dd". */
    public EpgViewAdapter(Context context, EPG epg, String group, String day) {
        this.context = context;
        this.epg = epg;
        this.group = group;
        loader = new ProgramListLoader(context, false, false, false, false);
        loader.setListener(this);
        try {
            // If parsing fails, day keeps its original text.
            day = new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new SimpleDateFormat("dd/MM/yyyy", Locale.US).parse(day));
        } catch (ParseException e) {
            // not an Italian date: sent as it is
        }
        // Nothing reaches the grid until onLoaded runs.
        loader.load(day, 4, group);
    }

    @Override
    public void onLoaded() {
        // On error, the lists are left as they were and setAdapter is not called, so the grid
        // shows only the message.
        if (loader.getError() != null) {
            epg.setMessage(context.getString(R.string.errore_connessione));
            return;
        }
        ChannelRepository repository = ChannelRepository.getInstance(context);
        // Parses in the default time zone, the same one EPG uses to round the axis.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm");
        // Maps a channel id to its row list, which is the same list object held in programs, so
        // later programmes of that channel land in that row.
        Map<Integer, List<ProgramItem>> rows = new HashMap<>();
        // Cleared so that another onLoaded does not duplicate the rows.
        channels.clear();
        programs.clear();
        for (ProgrammaTV p : ProgramListLoader.getProgramsForTab(group)) {
            List<ProgramItem> row = rows.get(p.getIdCanale());
            if (row == null) {
                // the loader keeps only programmes whose channel the repository knows
                channels.add(new ChannelItem(p.getIdCanale(), repository.getCanale(p.getIdCanale()).getNome()));
                row = new ArrayList<>();
                programs.add(row);
                rows.put(p.getIdCanale(), row);
            }
            try {
                // Joins date and time into one text, such as "yyyy-MM-dd" then a space then
                // "HH:mm", to get epoch millis.
                long start = format.parse(p.getDataInizio() + " " + p.getOraInizio()).getTime();
                long end = format.parse(p.getDataFine() + " " + p.getOraFine()).getTime();
                // The row is created before this parse, so a channel whose programmes all fail
                // still gets an empty row.
                row.add(new ProgramItem(start, end, p.getNome(), p.getKey()));
            } catch (ParseException e) {
                // a programme without a readable time has no place on the axis
            }
        }
        for (List<ProgramItem> row : programs) {
            // Sorting by start keeps each row in time order whatever order the server used. The
            // index here is what tap reports as programPosition.
            Collections.sort(row, (a, b) -> Long.compare(a.getStartMillis(), b.getStartMillis()));
        }
        // setAdapter rescans these lists to set the time axis and resets the scroll.
        epg.setAdapter(this);
    }

    @Override
    public int getChannelCount() {
        return channels.size();
    }

    @Override
    public ChannelItem getChannel(int position) {
        return channels.get(position);
    }

    @Override
    public List<ProgramItem> getPrograms(int channelPosition) {
        return programs.get(channelPosition);
    }
}
