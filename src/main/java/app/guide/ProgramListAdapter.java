/*
 * Renders a day's programmes as rows of start time, title and genre, and highlights the row whose
 * span covers the current minute. Rows are inflated fresh on every getView. The highlight colours
 * set on one row therefore cannot leak into another, and the non-current branch need not restore
 * them.
 */
package app.guide;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.guide2.CalendarRepository;

import com.dalleren.guidatv.entities.ListaProgrammiTV;
import com.dalleren.guidatv.no.R;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class ProgramListAdapter extends BaseAdapter {
    private String tag = ProgramListAdapter.class.getSimpleName();

    private Context context;
    private ListaProgrammiTV programs;

    public ProgramListAdapter(Context context, final ListaProgrammiTV programs) {
        this.context = context;
        this.programs = programs;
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
        return programs.get(position).getId();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View linea;

        // ogni riga viene sempre creata da zero
        linea =  inflater.inflate(R.layout.programma_elemento_lista, null);

        TextView txtWhen = (TextView) linea.findViewById(R.id.ora);
        // The start time is shown through CalendarRepository.formatTime with this context rather
        // than as the raw string.
        txtWhen.setText(CalendarRepository.formatTime(programs.get(position).getStartTime(), context));

        TextView txtTitle = (TextView) linea.findViewById(R.id.titolo);
        txtTitle.setText(programs.get(position).getTitle());

        TextView txtGenre = (TextView) linea.findViewById(R.id.genere);
        // getGenre() must not be null. An empty genre hides the line; otherwise the sub-genre
        // follows after a space.
        if (programs.get(position).getGenre().isEmpty()) {
            txtGenre.setVisibility(View.GONE);
        } else {
            txtGenre.setText(programs.get(position).getGenre() + " " + programs.get(position).getSubGenre());
            txtGenre.setVisibility(View.VISIBLE);
        }

        highlightCurrentProgram(linea, position);

        return linea;
    }

    private void highlightCurrentProgram(View linea, int position) {

        Calendar calendar = Calendar.getInstance();
        // Both sides are compared at minute precision. The current time is formatted and parsed
        // back with this same pattern, which drops seconds, so equality with a start or end minute
        // can hold.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm");
        try {

            // If either date string does not match yyyy-MM-dd HH:mm, parse throws ParseException.
            // The exception is caught below and the row stays unhighlighted.
            Date startDate = sdf.parse(programs.get(position).getStartDate() + " " + programs.get(position).getStartTime());
            Date endDate = sdf.parse(programs.get(position).getEndDate() + " " + programs.get(position).getEndTime());
            Date now = sdf.parse(sdf.format(calendar.getTime()));

            RelativeLayout lay = (RelativeLayout) linea.findViewById(R.id.layout);

            // The span is inclusive at both ends. For a programme from 20:30 to 21:00 with now at
            // 21:00, the row is highlighted, and so is a following programme starting at 21:00.
            if ((now.after(startDate) && now.before(endDate)) || (now.equals(startDate)) || (now.equals(endDate))) {
                lay.setBackgroundColor(Color.parseColor("#33b5e5"));
                TextView txtWhen = (TextView) linea.findViewById(R.id.ora);
                txtWhen.setTextColor(Color.WHITE);
                TextView txtTitle = (TextView) linea.findViewById(R.id.titolo);
                txtTitle.setTextColor(Color.WHITE);
                TextView txtGenre = (TextView) linea.findViewById(R.id.genere);
                txtGenre.setTextColor(Color.WHITE);

                // Elevation exists only from Lollipop on; older devices get just the colour
                // change.
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
                    lay.setElevation(5);
                }
            } else {
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
                    lay.setElevation(0);
                }
            }

            } catch (ParseException e) {
            }
    }
}
