/*
 * Fetches TV programs for a search query and a tab from a remote endpoint with Volley, turns the
 * JSON array it returns into a list of program entries, and signals a listener when loading ends.
 * A call to search stores the query text and builds the request URL; the response callback decodes
 * the body, parses it and stores the result in a static list that getPrograms and the static
 * filterByChannel read. The context, channel repository and program list are static, so every
 * instance shares them and each successful parse replaces the list for all. The listener is called
 * after success and after failure alike, so callers check getError. currentProgramIndex picks the
 * program on air now from any list.
 */
package app.guide2;

import android.app.ProgressDialog;
import android.content.Context;
import android.util.Log;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.VolleyLog;
import com.dalleren.guidatv.AppController;
import com.dalleren.guidatv.entities.Canale;
import com.dalleren.guidatv.entities.ListaProgrammiTV;
import com.dalleren.guidatv.entities.ProgrammaTV;
import com.dalleren.guidatv.no.R;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import config.AppConfig;
import app.guide.RequestManager;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.DefaultRetryPolicy;
import util.DateTimeParser;

/**
 * Each load reports its outcome through the error field and the shared program list instead of
 * through the listener's arguments.
 */
public class ScheduleLoader {

    /**
     * Static and overwritten by every constructor call; requestPrograms uses it for the favorites
     * string lookup, the favorite store and error notification.
     */
    private static Context appContext;
    private LoadListener listener;
    private String TAG = SearchBiz.class.getSimpleName();
    /**
     * Set by search and passed as the tag when the request is added to the queue.
     */
    private String queryText;
    /**
     * Reset to null when a response arrives, then set on a null decoded body, a JSON failure or a
     * network error; valid to read once onLoadFinished has fired.
     */
    private VolleyError error;
    /**
     * show and hide act only while this is non-null.
     */
    private ProgressDialog progressDialog;
    /**
     * Replaced at the start of every parse, so an earlier reference still points to the old list;
     * stays unchanged when a response cannot be parsed or the request fails.
     */
    private static ListaProgrammiTV programs;
    private static ChannelRepository channelRepo;

    /**
     * All four flags are sent as URL parameters; only hideSky and hidePremium are also enforced
     * locally while parsing.
     */
    private boolean hidePremium;
    private boolean hideSky;
    private boolean hidePrima;
    private boolean hideRsi;

    public ScheduleLoader(Context context, boolean hidePremium, boolean hideSky, boolean hidePrima, boolean hideRsi) {
        appContext = context;
        channelRepo = ChannelRepository.getInstance(context);
        this.hidePremium = hidePremium;
        this.hideSky = hideSky;
        this.hidePrima = hidePrima;
        this.hideRsi = hideRsi;
    }

    /**
     * Needs a completed parse, since it iterates the static list; calling it before then means
     * iterating null. Program order is kept. The favorites tab is recognised by its localized
     * name; other names are matched against the channel group, and programs whose channel the
     * repository does not know are left out.
     */
    public static ListaProgrammiTV filterByChannel(String name) {
        ListaProgrammiTV selectedPrograms = new ListaProgrammiTV();
        // The favorites test compares against the localized string, so the same label must reach
        // this method and requestPrograms.
        if (name.equals(AppController.getInstance().getString(R.string.preferiti))) {
            // Fill tab with favorite program
            FavoriteStore favs = FavoriteStore.getInstance(
                    AppController.getInstance());
            for (ProgrammaTV program : programs) {
                if (favs.isFavorite(program.getChannelId())) {
                    selectedPrograms.add(program);
                }
            }
        } else {
            for (ProgrammaTV program : programs) {
                // A channel id the repository does not know returns null and the program is
                // dropped.
                Canale canale = channelRepo.getChannel(program.getChannelId());
                if (canale != null) {
                    String gruppo = canale.getGruppo();
                    // Case-sensitive here, while parsePrograms compares group names ignoring case.
                    if (gruppo.equals(name)) selectedPrograms.add(program);
                }
            }
        }
        return selectedPrograms;
    }

    private void hideProgress() {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    /**
     * Returns the index of the first program whose start-to-end interval, at minute precision and
     * inclusive at both ends, contains the current minute; 0 for a null or empty list, for no
     * match and for any date that fails to parse. Example: at 20:30:45 now becomes 20:30, and a
     * list holding 19:00–20:30 then 20:30–21:00 returns 0, because the first entry matches on its
     * end.
     */
    public static int currentProgramIndex(ListaProgrammiTV programList) {
        if (programList != null && programList.size() != 0) {
            Calendar c = Calendar.getInstance();
            // The pattern must match the date and time strings the program entries hold, joined by
            // one space; a single unparsable entry ends the whole scan with 0.
            SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm");
            try {
                // cut sec/ms and parse again
                Date now = df.parse(df.format(c.getTime())); // now
                for (int i = 0; i < programList.size(); i++) {
                    Date start = df.parse(programList.get(i).getStartDate() + " " + programList.get(i).getStartTime());
                    Date end = df.parse(programList.get(i).getEndDate() + " " + programList.get(i).getEndTime());
                    if ((now.after(start) && now.before(end)) || now.equals(start) || now.equals(end)) {
                        return i;
                    }
                }
            } catch (ParseException e) {
            }
        }
        // The fallback is also a valid index, so callers cannot tell "nothing on air" from "first
        // program on air".
        return 0;
    }

    private void parsePrograms(JSONArray data) {
        // The new list is assigned before the loop, so an array whose every element is skipped
        // still leaves an empty list in place of the old one.
        programs = new ListaProgrammiTV();
        long timerOn = System.nanoTime();
        // Parse json array into array model
        DateTimeParser dt = new DateTimeParser();

        // Every continue below skips only the current element; one bad entry never stops the rest
        // of the array from loading.
        for (int i = 0; i < data.length(); i++) {

            JSONObject json_obj = null;
            try {
                json_obj = data.getJSONObject(i);
            } catch (JSONException e) {
                if (AppConfig.DEBUG) e.printStackTrace();
                continue;
            }

            if (json_obj != null) {

                // -1 is only a placeholder; a missing or non-integer id skips the entry before it
                // is used.
                int channelId = -1;
                try {
                    channelId = json_obj.getInt("idCanale");
                } catch (JSONException e) {
                    if (AppConfig.DEBUG) e.printStackTrace();
                    continue;
                }

                // filter out skipped channels
                Canale canale = channelRepo.getChannel(channelId);
                // Unknown or hidden channels are dropped before any other field is read.
                if (canale == null || canale.isHidden()) continue;
                String gruppo = canale.getGruppo();
                // filter sky if needed
                if (gruppo.equalsIgnoreCase("sky") && hideSky) continue;
                // filter mediaset premium if needed
                if (gruppo.equalsIgnoreCase("mediaset premium") && hidePremium) continue;

                String oraInizio;
                String oraFine;
                String dataInizio;
                String dataFine;
                String titolo;
                String descrizione;
                String genere;
                String tipoGenere;
                String linkWeb;
                String linkImg;
                char semaforo = ' ';
                int puntateId = 0;
                int puntateCount = 0;
                String linkMymovies = "";
                float rating = 0f;

                // mandatory fields
                try {
                    // The start time, end time, start date, end date and title are required; if
                    // any is missing the program is skipped.
                    oraInizio = json_obj.getString("ora");
                } catch (JSONException e) {
                    if (AppConfig.DEBUG) e.printStackTrace();
                    continue;
                }
                try {
                    oraFine = json_obj.getString("oraFine");
                } catch (JSONException e) {
                    if (AppConfig.DEBUG) e.printStackTrace();
                    continue;
                }
                try {
                    dataInizio = json_obj.getString("data");
                } catch (JSONException e) {
                    if (AppConfig.DEBUG) e.printStackTrace();
                    continue;
                }
                try {
                    dataFine = json_obj.getString("dataFine");
                } catch (JSONException e) {
                    if (AppConfig.DEBUG) e.printStackTrace();
                    continue;
                }
                try {
                    titolo = json_obj.getString("nome");
                } catch (JSONException e) {
                    if (AppConfig.DEBUG) e.printStackTrace();
                    continue;
                }

                // optional fields
                String imdbKey = null;

                // Parse descrizione
                try {
                    // A missing description skips the program, the same as the required fields
                    // above.
                    descrizione = json_obj.getString("descrizione");
                } catch (JSONException e) {
                    if (AppConfig.DEBUG) e.printStackTrace();
                    continue;
                }

                // Parse genere
                try {
                    // Genre, macro genre, web link and image link become null when missing.
                    genere = json_obj.getString("genere");
                } catch (JSONException e) {
                    if (AppConfig.DEBUG) e.printStackTrace();
                    genere = null;
                }

                // Parse tipoGenere
                try {
                    tipoGenere = json_obj.getString("macroGenere");
                } catch (JSONException e) {
                    if (AppConfig.DEBUG) e.printStackTrace();
                    tipoGenere = null;
                }

                // Parse link web
                try {
                    linkWeb = json_obj.getString("linkWeb");
                } catch (JSONException e) {
                    if (AppConfig.DEBUG) e.printStackTrace();
                    linkWeb = null;
                }

                // Parse link img
                try {
                    linkImg = json_obj.getString("linkImmagine");
                } catch (JSONException e) {
                    if (AppConfig.DEBUG) e.printStackTrace();
                    linkImg = null;
                }

                // read semaforo
                try {
                    // Only the first character is kept; an empty string leaves the blank default.
                    if (!json_obj.getString("semaforo").isEmpty()) {
                        semaforo = json_obj.getString("semaforo").charAt(0);
                    }
                } catch (JSONException e) {
                    if (AppConfig.DEBUG) e.printStackTrace();
                    semaforo = ' ';
                }

                // read puntate id
                try {
                    // A missing value leaves the puntate id at 0 without logging.
                    puntateId = json_obj.getInt("id_puntate");
                } catch (JSONException e) {
                }

                // n puntate
                try {
                    // A missing count falls back to 0.
                    puntateCount = json_obj.getInt("nPuntate");
                } catch (JSONException e) {
                    if (AppConfig.DEBUG) e.printStackTrace();
                    puntateCount = 0;
                }

                // linkMymovies
                try {
                    // Falls back to an empty string rather than null, unlike the other links.
                    linkMymovies = json_obj.getString("linkMymovies");
                } catch (JSONException e) {
                    if (AppConfig.DEBUG) e.printStackTrace();
                    linkMymovies = "";
                }

                // rating
                try {
                    // The value is read as text and converted, so "7.5" gives 7.5; missing or
                    // non-numeric text gives 0.
                    rating = Float.parseFloat(json_obj.getString("rating"));
                } catch (JSONException | NumberFormatException e) {
                    if (AppConfig.DEBUG) e.printStackTrace();
                    rating = 0;
                }

                String season = null;
                String episode = null;
                int year = 0;
                String country = null;
                String director = null;
                String movieCast = null;
                String trailerLink = null;
                String posterLink = null;

                try {
                    // A JSON null reaches getString as the text "null", so these fields turn that
                    // text back into Java null; a missing key leaves the null default.
                    season = json_obj.getString("s");
                    if (season.equalsIgnoreCase("null")) season = null;
                } catch (JSONException e) {
                    if (AppConfig.DEBUG) e.printStackTrace();
                }

                try {
                    episode = json_obj.getString("e");
                    if (episode.equalsIgnoreCase("null")) episode = null;
                } catch (JSONException e) {
                    if (AppConfig.DEBUG) e.printStackTrace();
                }

                try {
                    // A missing year leaves 0.
                    year = json_obj.getInt("anno");
                } catch (JSONException e) {
                    if (AppConfig.DEBUG) e.printStackTrace();
                    year = 0;
                }

                try {
                    country = json_obj.getString("nazione");
                    if (country.equalsIgnoreCase("null")) country = null;
                } catch (JSONException e) {
                    if (AppConfig.DEBUG) e.printStackTrace();
                }

                try {
                    director = json_obj.getString("regista");
                    if (director.equalsIgnoreCase("null")) director = null;
                } catch (JSONException e) {
                    if (AppConfig.DEBUG) e.printStackTrace();
                }

                try {
                    movieCast = json_obj.getString("cast");
                    if (movieCast.equalsIgnoreCase("null")) movieCast = null;
                } catch (JSONException e) {
                    if (AppConfig.DEBUG) e.printStackTrace();
                }

                try {
                    trailerLink = json_obj.getString("linktrailer");
                    if (trailerLink.equalsIgnoreCase("null")) trailerLink = null;
                } catch (JSONException e) {
                    if (AppConfig.DEBUG) e.printStackTrace();
                }

                try {
                    posterLink = json_obj.getString("linkLocandina");
                    if (posterLink.equalsIgnoreCase("null")) posterLink = null;
                } catch (JSONException e) {
                    if (AppConfig.DEBUG) e.printStackTrace();
                }

                float imdbRating;
                try {
                    // -1 marks "no IMDb rating", separate from the 0 used for a missing rating;
                    // the test for "null" is case-sensitive, unlike the string fields above.
                    imdbRating = (!json_obj.getString("imdbRating").equals("null")) ? Float.parseFloat(json_obj.getString("imdbRating")) : -1;
                } catch (JSONException e) {
                    if (AppConfig.DEBUG) e.printStackTrace();
                    imdbRating = -1;
                }

                try {
                    String s_imdbKey = json_obj.getString("imdbKey");
                    // imdbKey stays null unless a non-"null" value is present.
                    if (!s_imdbKey.equalsIgnoreCase("null")) imdbKey = s_imdbKey;
                } catch (JSONException e) {
                    if (AppConfig.DEBUG) e.printStackTrace();
                }

                // Final result
                ProgrammaTV newPr = new ProgrammaTV();
                newPr.setChannelId(channelId);
                newPr.setTitle(titolo);

                // The parser is reused, so its date and time must be read before the next parse
                // call overwrites them.
                dt.parse(dataInizio, oraInizio);
                newPr.setStartDate(dt.getDate());
                newPr.setStartTime(dt.getTime());

                dt.parse(dataFine, oraFine);
                newPr.setEndDate(dt.getDate());
                newPr.setEndTime(dt.getTime());

                newPr.setDescription(descrizione);
                newPr.setGenre(genere);
                newPr.setMacroGenre(tipoGenere);
                newPr.setWebLink(linkWeb);
                newPr.setImageLink(linkImg);

                // semaforo fields
                newPr.setTrafficLight(semaforo);
                // puntate fields
                newPr.setIdPuntate(puntateId);
                newPr.setNumPuntate(puntateCount);
                newPr.setMymoviesLink(linkMymovies);
                newPr.setRating(rating);

                newPr.setSeason(season);
                newPr.setEpisode(episode);
                newPr.setYear(year);
                newPr.setCountry(country);
                newPr.setDirector(director);
                newPr.setCast(movieCast);
                newPr.setTrailerLink(trailerLink);
                newPr.setPosterLink(posterLink);

                // imdb fields
                newPr.setImdbRating(imdbRating);
                newPr.setImdbKey(imdbKey);

                // Only entries that passed the channel filters and had every required field are
                // added, in array order.
                programs.add(newPr);
            }
        }

        // Elapsed time is converted from nanoseconds to whole milliseconds and logged only in
        // debug builds.
        long timerOff = System.nanoTime();
        if (AppConfig.DEBUG)
            Log.d("PTipologiaRestBiz", Long.toString((timerOff - timerOn) / 1000000) + " ms");
    }

    /**
     * The favorites tab sends the list built by the favorite store in place of the tab name. The
     * query text and the tab are URL-encoded; the other values are appended as they are.
     */
    private void requestPrograms(String txt, String tabName) {
        showProgress();
        // The favorites tab is found by its localized name, the same test filterByChannel uses.
        boolean favTab = tabName.equals(appContext.getString(R.string.preferiti));

        String tabNameUrl = "";
        if (favTab) {
            FavoriteStore favs = FavoriteStore.getInstance(appContext);
            // If the favorite store is null the tab parameter stays empty.
            if (favs != null) tabNameUrl = favs.getFavoritesTab(channelRepo);
        } else {
            tabNameUrl = tabName;
        }

        String q = "";
        try {
            // If encoding fails the query parameter stays empty and the request is still sent.
            q = URLEncoder.encode(txt, "utf-8");
        } catch (UnsupportedEncodingException e1) {
            e1.printStackTrace();
        }

        String url = AppConfig.CATEGORY_URL + "?q=" + q;

        if (hidePremium) url += "&premium=no";
        if (hideSky) url += "&sky=no";
        if (hidePrima) url += "&prima=no";
        if (hideRsi) url += "&rsi=no";

        // This parameter is always added, whatever the flags are.
        url += "&nazione=no";

        url += "&reg=" + ReminderPrefs.getRegion();

        url += "&tab=" + android.net.Uri.encode(tabNameUrl);
        // The full URL doubles as the cache key, so the cached entry can be evicted below when its
        // body cannot be parsed.
        final String cacheKey = url;

        Request<String> request = new StringRequest(Request.Method.GET, url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        error = null;
                        // The dialog is hidden before parsing, so it does not stay up while a
                        // large array is processed.
                        hideProgress();
                        JSONArray jsonArray = null;
                        // The decoded text may be null, which is recorded as an error without
                        // parsing.
                        String fixedResponse = ResponseDecoder.decode(response);
                        if (AppConfig.DEBUG)
                            Log.d(TAG, String.valueOf(fixedResponse));


                        try {
                            if (fixedResponse != null) {
                                jsonArray = new JSONArray(fixedResponse);
                            } else {
                                error = new VolleyError("Errore dati ricevuti null");
                            }
                        } catch (JSONException e) {
                            // Removing the cached response makes the next identical request fetch
                            // again instead of reusing a body that cannot be parsed.
                            RequestManager.getInstance(AppController.getInstance()).getRequestQueue().getCache().remove(cacheKey);
                            error = new VolleyError("Errore decodifica json");
                            if (AppConfig.DEBUG) e.printStackTrace();
                        }

                        // When no array was produced, the previous program list is kept.
                        if (jsonArray != null) parsePrograms(jsonArray);

                        // Runs after success, a null body and a JSON failure alike; listeners tell
                        // them apart with getError.
                        if (listener != null) {
                            listener.onLoadFinished();
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError e) {
                // The program list is left as it was; only the error and the notification change.
                error = e;
                if (AppConfig.DEBUG) VolleyLog.d(TAG, "Error: " + e.getMessage());
                hideProgress();
                // notify error and resume
                CalendarRepository.notifyError(appContext, e);
                // Fires after the error is stored, so the listener sees it through getError.
                if (listener != null) listener.onLoadFinished();
            }
        });
        // Setting timeout to 5 secs
        request.setRetryPolicy(new DefaultRetryPolicy(5000, 3, 1.0F));
        // Adding request to request queue
        RequestManager.getInstance(AppController.getInstance()).addToRequestQueue(request, queryText);
    }

    private void showProgress() {
        if (progressDialog != null && !progressDialog.isShowing()) {
            progressDialog.show();
        }
    }

    /**
     * Public entry point to hide the dialog, for example when the caller goes away before the
     * response arrives.
     */
    public void dismissLoading() {
        hideProgress();
    }

    /**
     * The query text is stored first because requestPrograms uses it as the request queue tag.
     */
    public void search(String queryText, String tabName) {
        this.queryText = queryText;
        requestPrograms(queryText, tabName);
    }

    /**
     * Null after a response that parsed, or before any load; check it inside onLoadFinished.
     */
    public VolleyError getError() {
        return error;
    }

    /**
     * Returns the shared static list, which is null until a first parse has run.
     */
    public ListaProgrammiTV getPrograms() {
        return programs;
    }

    public void setListener(LoadListener listener) {
        this.listener = listener;
    }

    /**
     * The callback has no arguments; implementations pull results through getPrograms and
     * getError.
     */
    public interface LoadListener {
        public void onLoadFinished();
    }
}
