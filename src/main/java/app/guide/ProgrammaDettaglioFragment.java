/*
 * Fills a detail page for one TV programme, received as the "programmaTV" parcelable argument,
 * with its channel, channel number, title, age badge, genre, date, rating, description, web link
 * and image, and wires the action buttons. onCreateView stores the programme in the programma
 * field, which the listeners read when an event arrives, and looks the channel up in
 * ChannelRepository several times, so the channel map has to be loaded first. Every action button
 * uses one touch pattern: darken on press, act on release, and clear on release or cancel.
 * updateProgress runs last and overrides earlier visibility choices for the time, date and play
 * views. The ad controller follows the fragment's pause, resume and destroy callbacks.
 */
package app.guide;

import android.app.Fragment;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.RectF;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RatingBar;
import android.widget.Space;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.dalleren.guidatv.AppController;
import com.dalleren.guidatv.CanalePalinsestoActivity;
import com.dalleren.guidatv.PuntateActivity;
import com.dalleren.guidatv.entities.ProgrammaTV;
import com.dalleren.guidatv.no.R;

import java.net.MalformedURLException;
import java.net.URL;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import app.guide2.AdController;
import app.guide2.AppUtils;
import app.guide2.ChannelRepository;
import app.guide2.DateFormatter;
import app.guide2.CalendarHelper;
import app.guide2.LcnFormatter;
import app.guide2.RemoteConfigHelper;
import app.guide2.RemoteLogger;
import app.guide2.ShareHelper;
import app.guide2.WikipediaHelper;
import app.guide2.ImdbHelper;
import app.guide2.GoogleSearchHelper;
import app.guide2.MyMoviesHelper;
import app.guide2.LiveHelper;
import app.guide2.AlarmScheduler;
import com.android.volley.toolbox.ImageRequest;
import config.AppConfig;
import app.model.ProgressInfo;

public class ProgrammaDettaglioFragment extends Fragment {

    /**
     * Set from the arguments in onCreateView and read later by the click and touch listeners, so
     * it must be assigned before any of them can fire.
     */
    private ProgrammaTV programma;

    /**
     * Stays null unless the arguments were present and the layout holds an ad container, which is
     * why each lifecycle method checks it before use.
     */
    private AdController adHelper;

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Every later step resolves the programme's channel through this map, so when it is not
        // loaded no view is built; returning null from onCreateView leaves the fragment without
        // any UI.
        if(ChannelRepository.getInstance(getActivity()).getChannelMap() == null) {
            Log.e("ProgrammaDettaglioPF", "getMapCanali()=null");
            return null;
        }

        View view = inflater.inflate(R.layout.fragment_programma_dettaglio_page, container, false);

        // When the arguments are missing, the else branch only logs, and the inflated layout is
        // returned with its default content.
        Bundle b = getArguments();

        if (b != null) {

            programma = b.getParcelable("programmaTV");

            // A layout without this container simply shows no ad, and adHelper stays null.
            View adView = view.findViewById(R.id.adMobViewRett);

            if (adView != null) {

                adHelper = new AdController();
                adHelper.loadRectangle(getActivity(), (LinearLayout)adView);
            }

            // The channel name for the label; the same channel lookup is repeated below for the
            // channel number and the live URL.
            String canale = ChannelRepository.getInstance(getActivity()).getChannel(programma.getChannelId()).getName();

            ImageView immagine = (ImageView) view.findViewById(R.id.immagine);

            loadImage(programma, immagine);

            TextView canaleText = (TextView) view.findViewById(R.id.canale);

            SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getActivity());

            boolean hideSky = settings.getBoolean("pref_key_hide_sky", false);
            boolean hideMediasetPremium = settings.getBoolean("pref_key_hide_mediasetpremium", false);

            canaleText.setText(canale);

            // The underline marks the channel name as tappable; a tap opens the channel schedule
            // screen with the programme's channel id as "idCanale".
            canaleText.setPaintFlags(canaleText.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);

            canaleText.setOnClickListener(new View.OnClickListener() {

                public void onClick(View v) {

                    Intent intent = new Intent(getActivity(), CanalePalinsestoActivity.class);
                    intent.putExtra("idCanale", programma.getChannelId());
                    startActivity(intent);
                }
            });


            TextView lcnText = (TextView) view.findViewById(R.id.lcn);

            // The channel number appears only when remote config enables it and LcnFormatter
            // returns a non-empty string, which is wrapped in brackets: a result of 5 shows as
            // "(5)". In every other case the view is hidden.
            boolean showLcn = RemoteConfigHelper.isShowLcn();

            if(!showLcn) {
                lcnText.setVisibility(View.GONE);
            }
            else {

                String lcn = LcnFormatter.format(ChannelRepository.getInstance(getActivity()).getChannel(programma.getChannelId()));

                if (!lcn.isEmpty()) {
                    lcnText.setText("(" + lcn + ")");
                }
                else {

                    lcnText.setVisibility(View.GONE);
                }
            }

            TextView titolo = (TextView) view.findViewById(R.id.titolo);

            titolo.setText(programma.getTitle());

            ImageView bollinoMinori = (ImageView) view.findViewById(R.id.bollinoMinori);

            // A blank age rating hides the badge; 'v', 'g' and 'r' select the green, yellow and
            // red badge, each with a matching accessibility description, and any other character
            // also hides it.
            if (programma.getAgeRating() == ' ') {
                bollinoMinori.setVisibility(View.GONE);
            }
            else {
                switch (programma.getAgeRating()) {
                    case 'v':
                        bollinoMinori.setImageResource(R.drawable.ic_verde);
                        bollinoMinori.setVisibility(View.VISIBLE);
                        bollinoMinori.setContentDescription(getString(R.string.green));
                        break;
                    case 'g':
                        bollinoMinori.setImageResource(R.drawable.ic_giallo);
                        bollinoMinori.setVisibility(View.VISIBLE);
                        bollinoMinori.setContentDescription(getString(R.string.yellow));
                        break;
                    case 'r':
                        bollinoMinori.setImageResource(R.drawable.ic_rosso);
                        bollinoMinori.setVisibility(View.VISIBLE);
                        bollinoMinori.setContentDescription(getString(R.string.red));
                        break;
                    default:
                        bollinoMinori.setVisibility(View.GONE);
                        break;
                }
            }

            TextView genere = (TextView) view.findViewById(R.id.genere);

            // The genre line is hidden only when genre and sub-genre are both empty; otherwise
            // they are joined with one space, so a lone genre keeps a trailing space.
            if (programma.getGenre().isEmpty() && programma.getSubGenre().isEmpty()) {
                genere.setVisibility(View.GONE);
            }
            else {
                genere.setText((programma.getGenre() + " " + programma.getSubGenre()));
                genere.setVisibility(View.VISIBLE);
            }

            // Only the date part of the start is parsed here, to get the day name; on a parse
            // failure the label stays empty. updateProgress later decides whether this label is
            // visible.
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
            Date fromDate;

            String dataString = "";

            try {
                fromDate = sdf.parse(programma.getStartDate());
                dataString = DateFormatter.formatDayName(fromDate);
            }
            catch (ParseException e) { }

            TextView dataText = (TextView) view.findViewById(R.id.data);

            dataText.setText(dataString);

            RatingBar ratingBar = (RatingBar) view.findViewById(R.id.ratingBar);

            // A rating of 0 means there is no rating, and the bar is hidden rather than shown
            // empty.
            if (programma.getRating() == 0) {
                ratingBar.setVisibility(View.GONE);
            }
            else {
                ratingBar.setRating(programma.getRating());
                ratingBar.setVisibility(View.VISIBLE);
            }

            TextView descrizioneText = (TextView) view.findViewById(R.id.descrizione);

            // Turns each literal backslash-n pair in the description into a real line break: the
            // regex matches a backslash followed by n, and the replacement, after its escape, is a
            // newline.
            descrizioneText.setText(programma.getDescription().replaceAll("\\\\n", "\\\n"));

            TextView linkText = (TextView) view.findViewById(R.id.link);

            showLink(programma, linkText);

            ImageButton puntateButton = (ImageButton) view.findViewById(R.id.puntate);

            // The episodes button appears only when the programme reports at least one episode.
            if (programma.getPuntateCount() > 0) {

                puntateButton.setVisibility(View.VISIBLE);

                puntateButton.setOnTouchListener(new View.OnTouchListener() {

                    @Override
                    public boolean onTouch(View v, MotionEvent event) {

                        // Shared touch pattern: press tints the background with a semi-transparent
                        // black filter, release runs the action and then falls through to clear
                        // the tint, and cancel only clears it. invalidate redraws the view with or
                        // without the filter.
                        switch(event.getAction())
                        {
                            case MotionEvent.ACTION_DOWN: {
                                ((ImageButton)v).getBackground().setColorFilter(0x77000000, PorterDuff.Mode.SRC_ATOP);
                                v.invalidate();
                                break;
                            }
                            // Opens the episodes screen with the programme's episodes id as
                            // "idPuntate".
                            case MotionEvent.ACTION_UP: {
                                Intent intent = new Intent(getActivity(), PuntateActivity.class);
                                intent.putExtra("idPuntate", programma.getPuntateId());
                                startActivity(intent);
                            }
                            // fall through: the highlight is cleared on release as well as on cancel
                            case MotionEvent.ACTION_CANCEL: {
                                ((ImageButton)v).getBackground().clearColorFilter();
                                v.invalidate();

                                break;
                            }
                        }
                        // Returning true claims the whole gesture; without claiming ACTION_DOWN
                        // the view would not receive the later ACTION_UP that triggers the action.
                        return true;
                    }
                });
            }
            else {
                puntateButton.setVisibility(View.GONE);
            }

            final View addToCalendarButton = view.findViewById(R.id.calendar);

            // On release the programme is passed to CalendarHelper, and the action is logged as a
            // calendar event.
            addToCalendarButton.setOnTouchListener(new View.OnTouchListener() {

                @Override
                public boolean onTouch(View v, MotionEvent event) {

                    switch(event.getAction())
                    {
                        case MotionEvent.ACTION_DOWN: {
                            ((ImageButton)v).getBackground().setColorFilter(0x77000000, PorterDuff.Mode.SRC_ATOP);
                            v.invalidate();
                            break;
                        }
                        case MotionEvent.ACTION_UP: {
                            CalendarHelper.addToCalendar(getActivity(), programma);

                            RemoteLogger.logEvent("aggiungi_a_calendario", "Aggiungi a Calendario");
                        }
                        // fall through: the highlight is cleared on release as well as on cancel
                        case MotionEvent.ACTION_CANCEL: {
                            ((ImageButton)v).getBackground().clearColorFilter();
                            v.invalidate();

                            break;
                        }
                    }
                    return true;
                }
            });


            final View shareButton = view.findViewById(R.id.share);

            // On release the programme is shared through ShareHelper, and a share event is logged
            // with this screen as its source.
            shareButton.setOnTouchListener(new View.OnTouchListener() {

                @Override
                public boolean onTouch(View v, MotionEvent event) {

                    switch(event.getAction()) {

                        case MotionEvent.ACTION_DOWN: {

                            ((ImageButton)v).getBackground().setColorFilter(0x77000000, PorterDuff.Mode.SRC_ATOP);
                            v.invalidate();
                            break;
                        }
                        case MotionEvent.ACTION_UP: {

                            ShareHelper.share(getActivity(), programma);

                            RemoteLogger.logShare("share", "share_programma_dettaglio");
                        }
                        // fall through: the highlight is cleared on release as well as on cancel
                        case MotionEvent.ACTION_CANCEL: {

                            ((ImageButton)v).getBackground().clearColorFilter();
                            v.invalidate();

                            break;
                        }
                    }

                    return true;
                }
            });


            final View wikiButton = view.findViewById(R.id.wikipedia);

            // On release WikipediaHelper opens a lookup for this programme, and the link is
            // logged.
            wikiButton.setOnTouchListener(new View.OnTouchListener() {

                @Override
                public boolean onTouch(View v, MotionEvent event) {

                    switch(event.getAction())
                    {
                        case MotionEvent.ACTION_DOWN: {

                            ((ImageButton)v).getBackground().setColorFilter(0x77000000, PorterDuff.Mode.SRC_ATOP);
                            v.invalidate();
                            break;
                        }
                        case MotionEvent.ACTION_UP: {

                            WikipediaHelper.openWikipedia(getActivity(), programma);


                            RemoteLogger.logLink("link_wikipedia", "Link Wikipedia");
                        }
                        // fall through: the highlight is cleared on release as well as on cancel
                        case MotionEvent.ACTION_CANCEL: {

                            ((ImageButton)v).getBackground().clearColorFilter();
                            v.invalidate();

                            break;
                        }
                    }

                    return true;
                }
            });

            final View imdbButton = view.findViewById(R.id.imdb);

            // On release ImdbHelper opens a lookup for this programme, and the link is logged.
            imdbButton.setOnTouchListener(new View.OnTouchListener() {

                @Override
                public boolean onTouch(View v, MotionEvent event) {

                    switch(event.getAction())
                    {
                        case MotionEvent.ACTION_DOWN: {

                            ((ImageButton)v).getBackground().setColorFilter(0x77000000, PorterDuff.Mode.SRC_ATOP);
                            v.invalidate();
                            break;
                        }
                        case MotionEvent.ACTION_UP: {

                            ImdbHelper.openImdb(getActivity(), programma);


                            RemoteLogger.logLink("link_imdb", "Link IMDB");
                        }
                        // fall through: the highlight is cleared on release as well as on cancel
                        case MotionEvent.ACTION_CANCEL: {

                            ((ImageButton)v).getBackground().clearColorFilter();
                            v.invalidate();

                            break;
                        }
                    }

                    return true;
                }
            });

            final ImageButton myMoviesButton = (ImageButton) view.findViewById(R.id.mymovies);

            // The same button changes role: with a non-empty getMyMoviesUrl value it shows the
            // ic_mymovies icon and opens that page, otherwise it becomes a search button.
            if (programma.getMyMoviesUrl() != null && !programma.getMyMoviesUrl().isEmpty()) {

                myMoviesButton.setBackgroundResource(R.drawable.ic_mymovies);
                myMoviesButton.setContentDescription("my movies");

                myMoviesButton.setOnTouchListener(new View.OnTouchListener() {

                    @Override
                    public boolean onTouch(View v, MotionEvent event) {

                        switch (event.getAction()) {
                            case MotionEvent.ACTION_DOWN: {

                                ((ImageButton) v).getBackground().setColorFilter(0x77000000, PorterDuff.Mode.SRC_ATOP);
                                v.invalidate();
                                break;
                            }
                            case MotionEvent.ACTION_UP: {

                                MyMoviesHelper.openMyMovies(getActivity(), programma);


                                RemoteLogger.logLink("link_mymovies", "Link MyMovies");
                            }
                            // fall through: the highlight is cleared on release as well as on cancel
                            case MotionEvent.ACTION_CANCEL: {

                                ((ImageButton) v).getBackground().clearColorFilter();
                                v.invalidate();

                                break;
                            }
                        }

                        return true;
                    }
                });
            }
            else {

                // Fallback role: search icon, localized description, and on release
                // GoogleSearchHelper runs a search for the programme.
                myMoviesButton.setBackgroundResource(R.drawable.ic_search);
                myMoviesButton.setContentDescription(getString(R.string.title_ricerca));

                myMoviesButton.setOnTouchListener(new View.OnTouchListener() {

                    @Override
                    public boolean onTouch(View v, MotionEvent event) {

                        switch (event.getAction()) {
                            case MotionEvent.ACTION_DOWN: {

                                ((ImageButton) v).getBackground().setColorFilter(0x77000000, PorterDuff.Mode.SRC_ATOP);
                                v.invalidate();
                                break;
                            }
                            case MotionEvent.ACTION_UP: {

                                GoogleSearchHelper.search(getActivity(), programma);


                                RemoteLogger.logLink("link_google", "Link Google");
                            }
                            // fall through: the highlight is cleared on release as well as on cancel
                            case MotionEvent.ACTION_CANCEL: {

                                ((ImageButton) v).getBackground().clearColorFilter();
                                v.invalidate();

                                break;
                            }
                        }

                        return true;
                    }
                });
            }

            final View notifyButton = view.findViewById(R.id.notify);

            // On release a new AlarmScheduler schedules a notification for this programme, a short
            // toast confirms it, and the event is logged; each release schedules again.
            notifyButton.setOnTouchListener(new View.OnTouchListener() {

                @Override
                public boolean onTouch(View v, MotionEvent event) {

                    switch(event.getAction()) {

                        case MotionEvent.ACTION_DOWN: {

                            ((ImageButton)v).getBackground().setColorFilter(0x77000000, PorterDuff.Mode.SRC_ATOP);
                            v.invalidate();
                            break;
                        }
                        case MotionEvent.ACTION_UP: {

                            AlarmScheduler alarmScheduler = new AlarmScheduler(getActivity());

                            alarmScheduler.schedule(programma, true);

                            Toast toast = Toast.makeText(getActivity(), getString(R.string.notify_set), Toast.LENGTH_SHORT);
                            toast.show();

                            RemoteLogger.logEvent("impostata_notifica", "Impostata notifica");
                        }
                        // fall through: the highlight is cleared on release as well as on cancel
                        case MotionEvent.ACTION_CANCEL: {

                            ((ImageButton)v).getBackground().clearColorFilter();
                            v.invalidate();

                            break;
                        }
                    }

                    return true;
                }
            });

            // Read once and captured by both live listeners; an empty value removes the live
            // button and its spacer so the remaining buttons close the gap.
            final String liveUrl = ChannelRepository.getInstance(getActivity()).getChannel(programma.getChannelId()).getLiveUrl();
            final ImageButton direttaButton = (ImageButton) view.findViewById(R.id.diretta);

            if (liveUrl.isEmpty()) {

                direttaButton.setVisibility(View.GONE);

                Space direttaSpace = (Space) view.findViewById(R.id.diretta_space);

                direttaSpace.setVisibility(View.GONE);
            }
            else {

                direttaButton.setVisibility(View.VISIBLE);

                direttaButton.setOnTouchListener(new View.OnTouchListener() {

                    @Override
                    public boolean onTouch(View view, MotionEvent event) {

                        switch (event.getAction()) {

                            case MotionEvent.ACTION_DOWN: {

                                ((ImageButton) view).getBackground().setColorFilter(0x77000000, PorterDuff.Mode.SRC_ATOP);
                                view.invalidate();
                                break;
                            }
                            case MotionEvent.ACTION_UP: {

                                LiveHelper.openLive(getActivity(), liveUrl);


                                RemoteLogger.logLink("link_live", "Link Live");
                            }
                            // fall through: the highlight is cleared on release as well as on cancel
                            case MotionEvent.ACTION_CANCEL: {

                                ((ImageButton) view).getBackground().clearColorFilter();
                                view.invalidate();

                                break;
                            }
                        }

                        return true;
                    }
                });
            }

            final Button playButton = (Button) view.findViewById(R.id.play);

            // The play button follows the same live URL rule, but updateProgress, called
            // afterwards, hides it again when no progress can be computed.
            if (liveUrl.isEmpty()) {

                playButton.setVisibility(View.GONE);
            }
            else {

                playButton.setVisibility(View.VISIBLE);

                playButton.setOnTouchListener(new View.OnTouchListener() {

                    @Override
                    public boolean onTouch(View view, MotionEvent event) {

                        switch (event.getAction()) {

                            case MotionEvent.ACTION_DOWN: {

                                ((Button) view).getBackground().setColorFilter(0x77000000, PorterDuff.Mode.SRC_ATOP);
                                view.invalidate();
                                break;
                            }
                            case MotionEvent.ACTION_UP: {

                                LiveHelper.openLive(getActivity(), liveUrl);


                                RemoteLogger.logLink("button_live", "Button Live");
                            }
                            // fall through: the highlight is cleared on release as well as on cancel
                            case MotionEvent.ACTION_CANCEL: {

                                ((Button) view).getBackground().clearColorFilter();
                                view.invalidate();

                                break;
                            }
                        }

                        return true;
                    }
                });
            }

            // Must run after the play button setup, because it can override that button's
            // visibility.
            updateProgress(view, programma);
        }
        else {
            Log.e("ProgrammaDettaglioPF", "args=null");
        }

        return view;
    }

    /**
     * Shows the programme image only when there is a URL, the remote-config check passes, and the
     * download preference allows the current network. The image is fetched asynchronously with
     * Volley. Every path that cannot show an image hides the ImageView instead of leaving it
     * empty.
     */
    private void loadImage(ProgrammaTV programma, final ImageView immagine) {

        // An empty image URL, or isNoLogPeriodOver returning false, hides the image before any
        // preference or network check.
        if (programma.getImageUrl().isEmpty() || !RemoteConfigHelper.isNoLogPeriodOver()) {
            immagine.setVisibility(View.GONE);
        }
        else {

            SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getActivity());

            String pref_download_immagini = settings.getString("pref_download_immagini", AppConfig.DEFAULT_DOWNLOAD_IMAGES);

            Boolean download = false;

            // "wifi" requires a Wi-Fi connection, and the four localized words for "always"
            // require any network. Any other value leaves download false, so the image is hidden.
            if (pref_download_immagini.equalsIgnoreCase("wifi")) {

                if (AppUtils.isWifiConnected(getActivity())) {
                    download = true;
                }
            }
            else if (pref_download_immagini.equalsIgnoreCase("sempre")
                    || pref_download_immagini.equalsIgnoreCase("always")
                    || pref_download_immagini.equalsIgnoreCase("immer")
                    || pref_download_immagini.equalsIgnoreCase("siempre")) {

                if (AppUtils.isNetworkAvailable(getActivity())) {
                    download = true;
                }
            }

            if (download) {

                String imageUrl = programma.getImageUrl();

                imageUrl = imageUrl.toLowerCase().startsWith("http://")
                        || imageUrl.toLowerCase().startsWith("https://") ? imageUrl : "http://" + imageUrl;

                String encodedImageUrl = AppUtils.encodeUrl(imageUrl);

                // An encoded URL that Patterns.WEB_URL rejects never reaches the network, and the
                // image is hidden.
                if (Patterns.WEB_URL.matcher(encodedImageUrl).matches()) {

                    // Max width and height of 0 tell Volley not to downscale, and RGB_565 decodes
                    // at two bytes per pixel with no alpha channel.
                    ImageRequest imageRequest = new ImageRequest(encodedImageUrl,
                            new Response.Listener<Bitmap>() {

                                @Override
                                public void onResponse(Bitmap bitmap) {

                                    try {

                                        // The matrix scaling applies only in portrait; in
                                        // landscape the bitmap is set with the view's existing
                                        // scale type. The try guards against callbacks arriving
                                        // after the fragment is detached, when getResources fails.
                                        int currentOrientation = getResources().getConfiguration().orientation;

                                        if (currentOrientation == Configuration.ORIENTATION_PORTRAIT) {

                                            int intrinsicWidth = bitmap.getWidth();
                                            int intrinsicHeight = bitmap.getHeight();

                                            float imageViewWidth = immagine.getWidth();

                                            Matrix bitmapMatrix = immagine.getImageMatrix();
                                            // Maps the whole bitmap onto a rectangle as wide as
                                            // the view, with its height scaled by the same ratio.
                                            // A 400x300 bitmap in an 800-pixel-wide view gives a
                                            // factor of 2, a target of 800x600, and a layout
                                            // height of 600.
                                            bitmapMatrix.setRectToRect(new RectF(0, 0, intrinsicWidth, intrinsicHeight), new RectF(0, 0, imageViewWidth, intrinsicHeight * (imageViewWidth / intrinsicWidth)), Matrix.ScaleToFit.CENTER);

                                            immagine.setImageMatrix(bitmapMatrix);
                                            immagine.setScaleType(ImageView.ScaleType.MATRIX);
                                            immagine.getLayoutParams().height = (int) (intrinsicHeight * (imageViewWidth / intrinsicWidth));
                                        }

                                        immagine.setImageBitmap(bitmap);
                                    }
                                    catch (Exception ex) {
                                    }
                                }
                            },
                            0, 0,
                            null,
                            Bitmap.Config.RGB_565,
                            new Response.ErrorListener() {

                                // A failed download hides the image. error.getMessage() can be
                                // null, and the catch keeps any exception in this handler from
                                // escaping the callback.
                                public void onErrorResponse(VolleyError error) {

                                    try {

                                        immagine.setVisibility(View.GONE);
                                        Log.d("image", error.getMessage());
                                    }
                                    catch (Exception ex) {
                                    }
                                }
                            }
                    );

                    // Queued through the shared RequestManager, using the application context,
                    // under the tag "imgProgDett".
                    RequestManager.getInstance(AppController.getInstance()).addToRequestQueue(imageRequest, "imgProgDett");
                }
                else {

                    immagine.setVisibility(View.GONE);
                }
            }
            else {

                immagine.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Hides the link when it is empty or not a valid URL. Otherwise it shows a short label, either
     * the host plus path or a generic string for long paths, and opens the full URL in a viewer on
     * tap.
     */
    private void showLink(ProgrammaTV programma, TextView linkProgramma) {

        if (programma.getLink().isEmpty()) {

            linkProgramma.setVisibility(View.GONE);
        }
        else {
            String urlString = programma.getLink();

            try {
                final URL url = new URL(urlString);

                String linkText;
                // Paths longer than 15 characters are replaced by the generic web_link string.
                // Shorter ones are appended to the host unless the path is exactly "/": a path of
                // "/show" is shown after the host, and a bare "/" gives the host alone.
                if (url.getPath().length() > 15) {

                    linkText = getString(R.string.web_link);
                }
                else {

                    linkText = url.getHost();

                    if (!url.getPath().equals("/")) {
                        linkText += url.getPath();
                    }
                }

                linkProgramma.setText(linkText);
                linkProgramma.setPaintFlags(linkProgramma.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
                linkProgramma.setOnClickListener(new View.OnClickListener() {

                    public void onClick(View v) {

                        String openUrl = url.toString();

                        Intent intent = new Intent(Intent.ACTION_VIEW);
                        // The viewer starts in a new task.
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        intent.setData(Uri.parse(openUrl));

                        // When no installed app can handle the URL, the exception is swallowed,
                        // and the tap does nothing.
                        try {
                            getActivity().startActivity(intent);
                        }
                        catch (Exception ex) {
                            // android.content.ActivityNotFoundException: No Activity found to handle Intent... non gestita
                        }
                    }
                });
            }
            catch (MalformedURLException ex) {

                // A URL that java.net.URL cannot parse hides the link; the stack trace is printed
                // only in debug builds.
                linkProgramma.setVisibility(View.GONE);

                if (AppConfig.DEBUG) {

                    ex.printStackTrace();
                }
            }
        }
    }

    /**
     * Decides between two layouts from DateFormatter.getProgress. A null result shows one "start -
     * end" line plus the date, and hides the progress bar and play button. A non-null result shows
     * the progress bar with separate start and end labels, and hides the date.
     */
    private void updateProgress(View view, ProgrammaTV programma) {

        SimpleDateFormat sdFmt = new SimpleDateFormat("yyyy-MM-dd HH:mm");
        Calendar calendar = Calendar.getInstance();

        try {

            // Start and end are rebuilt from separate date and time strings, so both must match
            // "yyyy-MM-dd HH:mm". A parse failure skips the whole layout update.
            Date startDate = sdFmt.parse(programma.getStartDate() + " " + programma.getStartTime());

            Date endDate = sdFmt.parse(programma.getEndDate() + " " + programma.getEndTime());

            // Formatting and re-parsing the current time truncates it to the minute, matching the
            // precision of the start and end values it is compared with.
            Date currentDate = sdFmt.parse(sdFmt.format(calendar.getTime()));

            ProgressInfo progressInfo = DateFormatter.getProgress(startDate, endDate, currentDate);

            TextView oraTextView = (TextView) view.findViewById(R.id.ora);
            TextView oraInizioTextView = (TextView) view.findViewById(R.id.oraInizio);
            TextView oraFineTextView = (TextView) view.findViewById(R.id.oraFine);
            TextView dataTextView = (TextView) view.findViewById(R.id.data);
            ProgressBar progressBar = (ProgressBar) view.findViewById(R.id.progressBar);

            // This branch hides the play button even when a live URL made it visible earlier.
            if (progressInfo == null) {

                progressBar.setVisibility(View.GONE);
                oraTextView.setVisibility(View.VISIBLE);

                oraTextView.setText(AppUtils.formatTime(programma.getStartTime(), getActivity()) + " - " + AppUtils.formatTime(programma.getEndTime(), getActivity()));
                oraInizioTextView.setVisibility(View.GONE);
                oraFineTextView.setVisibility(View.GONE);
                dataTextView.setVisibility(View.VISIBLE);

                Button playButton = (Button) view.findViewById(R.id.play);

                playButton.setVisibility(View.GONE);
            }
            else {

                // The bar uses the same units as ProgressInfo: total sets the maximum and elapsed
                // the current value.
                progressBar.setMax(progressInfo.getTotal());
                progressBar.setProgress(progressInfo.getElapsed());

                try {

                    // The accessibility text is the rounded percentage of elapsed over total: 30
                    // of 120 gives "25 %".
                    progressBar.setContentDescription(Math.round(((float) progressInfo.getElapsed() / progressInfo.getTotal()) * 100) + " %");
                }
                catch (Exception ex) {
                }

                progressBar.setVisibility(View.VISIBLE);
                oraTextView.setVisibility(View.GONE);

                oraInizioTextView.setText(AppUtils.formatTime(programma.getStartTime(), getActivity()));
                oraFineTextView.setText(AppUtils.formatTime(programma.getEndTime(), getActivity()));
                oraInizioTextView.setVisibility(View.VISIBLE);
                oraFineTextView.setVisibility(View.VISIBLE);
                dataTextView.setVisibility(View.GONE);
            }
        }
        catch (ParseException ex) {

            // A parse failure leaves the time, date and progress views as the layout and the
            // earlier steps set them, and it is logged only in debug builds.
            if (AppConfig.DEBUG) { Log.d("ProgrDettPageFragment", ex.getMessage()); }
        }
    }

    @Override
    public void onPause() {

        // The ads are paused before the fragment itself pauses.
        if (adHelper != null) {
            adHelper.pause();
        }

        super.onPause();
    }

    @Override
    public void onResume() {

        super.onResume();

        // The ads resume only after the fragment has resumed.
        if (adHelper != null) {
            adHelper.resume();
        }
    }

    @Override
    public void onDestroy() {

        // The ad controller is released before the fragment is destroyed, which ends its use.
        if (adHelper != null) {
            adHelper.destroy();
        }

        super.onDestroy();
    }
}
