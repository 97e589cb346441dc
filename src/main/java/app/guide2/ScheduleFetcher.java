/*
 * Loads the on-air or following TV schedule for a day and hour and splits it into channel-group
 * tabs. loadCurrent and loadFollowing prepare a progress dialog and call requestSchedule.
 * requestSchedule builds the query from the hide flags, the region and the tab, then queues a
 * Volley GET. The success callback decodes the body, rebuilds the static program and group lists
 * in parseSchedule and notifies the listener; the error path reports the failure and notifies too.
 * Callers then read one tab through the static getProgramsForChannel. Context, repositories and
 * lists are static, so every instance shares the latest load and the latest constructor's context.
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

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import config.AppConfig;
import app.guide.RequestManager;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.toolbox.StringRequest;
import util.DateTimeParser;

public class ScheduleFetcher {
    private String logTag = ScheduleFetcher.class.getSimpleName();
    /**
     * Default tag. requestSchedule overwrites it before each request to match the mode.
     */
    private String requestTag = "inonda_string_req";

    private static Context context;
    private ProgressDialog pDialog;
    /**
     * Every program kept by the last parseSchedule, in server order. It is replaced wholesale on
     * each parse.
     */
    private static ListaProgrammiTV programmiInLista;
    /**
     * Tab names from the last parse. Each name other than the favorites label has at least one
     * program in programmiInLista.
     */
    private static ArrayList<String> listaGruppi;
    /**
     * All four hide flags add a no-parameter to the URL. Only premium and sky also filter entries
     * while parsing.
     */
    private boolean nascondipremium;
    private boolean nascondisky;
    private boolean nascondiprima;
    private boolean nascondirsi;
    private ScheduleListener listener;
    private static ChannelRepository channelRepository;
    private static FavoriteStore favoriteStore;
    /**
     * Exposed through getError. Cleared at the start of each success callback.
     */
    private VolleyError error;

    /**
     * Refreshes the shared context, channel repository and favorite store that every instance and
     * the static getter use.
     */
    public ScheduleFetcher(Context context, boolean nascondipremium, boolean nascondisky, boolean nascondiprima, boolean nascondirsi) {
        this.context = context;

        channelRepository = ChannelRepository.getInstance(context);

        favoriteStore = FavoriteStore.getInstance(this.context);
        this.nascondipremium = nascondipremium;
        this.nascondisky = nascondisky;
        this.nascondiprima = nascondiprima;
        this.nascondirsi = nascondirsi;
    }

    /**
     * Reads the lists filled by the last parseSchedule, so it needs a completed load first; before
     * that, programmiInLista is null. For the favorites label, in any case, it selects programs by
     * favorite channel across all groups and sorts them by favorite order. For any other label it
     * keeps programs whose channel group equals tab exactly.
     */
    public static ListaProgrammiTV getProgramsForChannel(String tab) {
        ListaProgrammiTV programmiCanale = new ListaProgrammiTV();
        for (ProgrammaTV prg : programmiInLista) {
            Canale canale = channelRepository
                    .getCanale(prg.getIdCanale());
            // Here the favorites label is matched ignoring case, while requestSchedule matches it
            // exactly.
            if (tab.equalsIgnoreCase(context.getString(R.string.preferiti))) {
                if (favoriteStore.isFavorite((prg.getIdCanale()))) {
                    // Writes the favorite order onto the shared program object so the sort below
                    // can read it. The same object also backs the other tab lists.
                    prg.setOrdinePreferito(favoriteStore.getOrder(prg.getIdCanale()));
                    programmiCanale.add(prg);
                }
            } else {
                // Group names match case-sensitively here, and programs whose channel is no longer
                // known are dropped.
                if ((canale != null) && (canale.getGruppo().equals(tab))) {
                    programmiCanale.add(prg);
                }
            }
        }

        if (tab.equalsIgnoreCase(context.getString(R.string.preferiti))) {
            // Collections.sort is stable, so programs with equal favorite order keep their server
            // order.
            Collections.sort(programmiCanale, new Comparator<ProgrammaTV>() {
                @Override
                public int compare(ProgrammaTV p1, ProgrammaTV p2) {
                    return p1.getOrdinePreferito().compareTo(p2.getOrdinePreferito());
                }
            });
        }
        return programmiCanale;
    }

    private void hideProgress() {
        if ((pDialog != null) && (pDialog.isShowing())) {
            pDialog.dismiss();
        }
    }

    /**
     * Rebuilds both static lists from scratch. An entry is skipped when it is not an object, or
     * lacks idCanale or any of ora, oraFine, data, dataFine, nome, descrizione. It is also skipped
     * when its channel is unknown or hidden, or when its group is sky or mediaset premium (any
     * case) and that flag is set. listaGruppi holds each group once, in first-seen order, after
     * the favorites label when any favorite exists. For example, groups A, B, A give [favorites,
     * A, B].
     */
    private void parseSchedule(JSONArray jsonArray) {
        // Start time, used only for the debug timing log at the end.
        final long inizio = System.nanoTime();

        // One parser serves every entry. Each parse call replaces its state before getDate and
        // getTime are read.
        DateTimeParser dateTimeParser = new DateTimeParser();

        // Fresh lists, so entries from an earlier load never mix in. An empty array leaves at most
        // the favorites label.
        programmiInLista = new ListaProgrammiTV();
        listaGruppi = new ArrayList<>();

        //inserisco i preferiti in prima posizione
        if (!favoriteStore.isEmpty()) listaGruppi.add(context.getString(R.string.preferiti));

        for (int i = 0; i < jsonArray.length(); i++) {
            JSONObject jo = null;
            try {
                jo = jsonArray.getJSONObject(i);
            } catch (JSONException e) {
                if (AppConfig.DEBUG)
                    e.printStackTrace();

                continue;
            }

            if (jo == null) continue;

            int idEmittente = 0;
            try {
                idEmittente = jo.getInt("idCanale");
            } catch (JSONException e) {
                if (AppConfig.DEBUG)
                    e.printStackTrace();

                continue;
            }

            Canale canale;
            if ((canale = channelRepository.getCanale(idEmittente)) == null) {
                continue;
            }

            // Hidden channels are dropped before any field is read, so their groups never become
            // tabs.
            if (canale.isNascosto()) continue;

            String gruppo = canale.getGruppo();
            // Matching ignores case, so a group named SKY is also dropped when nascondisky is set.
            if (gruppo.equalsIgnoreCase("sky") && nascondisky)
                continue;
            if (gruppo.equalsIgnoreCase("mediaset premium") && nascondipremium)
                continue;

            String orainizio = "";
            try {
                orainizio = jo.getString("ora");
            } catch (JSONException e) {
                if (AppConfig.DEBUG)
                    e.printStackTrace();

                continue;
            }

            String orafine = "";
            try {
                orafine = jo.getString("oraFine");
            } catch (JSONException e) {
                if (AppConfig.DEBUG)
                    e.printStackTrace();

                continue;
            }

            String datainizio = "";
            try {
                datainizio = jo.getString("data");
            } catch (JSONException e) {
                if (AppConfig.DEBUG)
                    e.printStackTrace();

                continue;
            }

            String datafine = "";
            try {
                datafine = jo.getString("dataFine");
            } catch (JSONException e) {
                if (AppConfig.DEBUG)
                    e.printStackTrace();

                continue;
            }

            String nome = "";
            try {
                nome = jo.getString("nome");
            } catch (JSONException e) {
                if (AppConfig.DEBUG)
                    e.printStackTrace();

                continue;
            }

            String descrizione = "";
            try {
                descrizione = jo.getString("descrizione");
            } catch (JSONException e) {
                if (AppConfig.DEBUG)
                    e.printStackTrace();

                continue;
            }

            String genere = null;
            try {
                genere = jo.getString("genere");
            } catch (JSONException e) {
                if (AppConfig.DEBUG)
                    e.printStackTrace();
            }

            String macroGenere = null;
            try {
                macroGenere = jo.getString("macroGenere");
            } catch (JSONException e) {
                if (AppConfig.DEBUG)
                    e.printStackTrace();
            }

            String linkWeb = null;
            try {
                linkWeb = jo.getString("linkWeb");
            } catch (JSONException e) {
                if (AppConfig.DEBUG)
                    e.printStackTrace();
            }

            String linkImmagine = null;
            try {
                linkImmagine = jo.getString("linkImmagine");
            } catch (JSONException e) {
                if (AppConfig.DEBUG)
                    e.printStackTrace();
            }

            char semaforo = ' ';
            try {
                semaforo = !jo.getString("semaforo").isEmpty() ? jo.getString("semaforo").charAt(0) : ' ';
            } catch (JSONException e) {
                if (AppConfig.DEBUG)
                    e.printStackTrace();
            }

            // Failures on id_puntate are swallowed without a log, and the value stays 0.
            int idPuntata = 0;
            try {
                idPuntata = jo.getInt("id_puntate");
            } catch (JSONException e) {
            }

            int numPuntate = 0;
            try {
                numPuntate = jo.getInt("nPuntate");
            } catch (JSONException e) {
                if (AppConfig.DEBUG)
                    e.printStackTrace();
            }

            String linkMymovies = "";
            try {
                linkMymovies = jo.getString("linkMymovies");
            } catch (JSONException e) {
                if (AppConfig.DEBUG)
                    e.printStackTrace();
            }

            float valutazioneMedia = 0.0f;
            try {
                valutazioneMedia = Float.parseFloat(jo.getString("rating"));
            } catch (JSONException | NumberFormatException e) {
                if (AppConfig.DEBUG)
                    e.printStackTrace();
            }

            String stagione = null;
            try {
                stagione = jo.getString("s");
                // Android's org.json returns a JSON null through getString as the text "null".
                // That text, in any case, becomes Java null here and in the fields below.
                stagione = stagione.equalsIgnoreCase("null") ? null : stagione;
            } catch (JSONException e) {
                if (AppConfig.DEBUG)
                    e.printStackTrace();
            }

            String puntata = null;
            try {
                puntata = jo.getString("e");
                puntata = puntata.equalsIgnoreCase("null") ? null : puntata;
            } catch (JSONException e) {
                if (AppConfig.DEBUG)
                    e.printStackTrace();
            }

            // A missing or non-integer year stays 0.
            int anno = 0;
            try {
                anno = jo.getInt("anno");
            } catch (JSONException e) {
                if (AppConfig.DEBUG)
                    e.printStackTrace();
            }

            String nazione = null;
            try {
                nazione = jo.getString("nazione");
                nazione = nazione.equalsIgnoreCase("null") ? null : nazione;
            } catch (JSONException e) {
                if (AppConfig.DEBUG)
                    e.printStackTrace();
            }

            String regista = null;
            try {
                regista = jo.getString("regista");
                regista = regista.equalsIgnoreCase("null") ? null : regista;
            } catch (JSONException e) {
                if (AppConfig.DEBUG)
                    e.printStackTrace();
            }

            String cast = null;
            try {
                cast = jo.getString("cast");
                cast = cast.equalsIgnoreCase("null") ? null : cast;
            } catch (JSONException e) {
                if (AppConfig.DEBUG)
                    e.printStackTrace();
            }

            String trailer = null;
            try {
                trailer = jo.getString("linktrailer");
                trailer = trailer.equalsIgnoreCase("null") ? null : trailer;
            } catch (JSONException e) {
                if (AppConfig.DEBUG)
                    e.printStackTrace();
            }

            String locandina = null;
            try {
                locandina = jo.getString("linkLocandina");
                locandina = locandina.equalsIgnoreCase("null") ? null : locandina;
            } catch (JSONException e) {
                if (AppConfig.DEBUG)
                    e.printStackTrace();
            }

            float imdbRating = -1.0f;
            try {
                // The literal "null" maps to -1.0f, and this check is case-sensitive, unlike the
                // other "null" checks. The rating field above defaults to 0.0f instead.
                imdbRating = !jo.getString("imdbRating").equals("null") ? Float.parseFloat(jo.getString("imdbRating")) : -1.0f;
            } catch (JSONException e) {
                if (AppConfig.DEBUG)
                    e.printStackTrace();
            }

            String imdbKey = null;
            try {
                imdbKey = jo.getString("imdbKey");
                imdbKey = imdbKey.equalsIgnoreCase("null") ? null : imdbKey;
            } catch (JSONException e) {
                if (AppConfig.DEBUG)
                    e.printStackTrace();
            }

            ProgrammaTV programma = new ProgrammaTV();
            programma.setIdCanale(idEmittente);
            programma.setNome(nome);
            dateTimeParser.parse(datainizio, orainizio);
            datainizio = dateTimeParser.getDate();
            orainizio = dateTimeParser.getTime();
            programma.setDataInizio(datainizio);
            programma.setOraInizio(orainizio);
            dateTimeParser.parse(datafine, orafine);
            datafine = dateTimeParser.getDate();
            orafine = dateTimeParser.getTime();
            programma.setDataFine(datafine);
            programma.setOraFine(orafine);
            programma.setDescrizione(descrizione);
            programma.setGenere(genere);
            programma.setMacroGenere(macroGenere);
            programma.setLinkWeb(linkWeb);
            programma.setLinkImmagine(linkImmagine);
            programma.setSemaforo(semaforo);
            programma.setIdPuntata(idPuntata);
            programma.setNumPuntate(numPuntate);
            programma.setLinkMymovies(linkMymovies);
            programma.setValutazioneMedia(valutazioneMedia);
            programma.setStagione(stagione);
            programma.setPuntata(puntata);
            programma.setAnno(anno);
            programma.setNazione(nazione);
            programma.setRegista(regista);
            programma.setCast(cast);
            programma.setLinkTrailer(trailer);
            programma.setLinkLocandina(locandina);
            programma.setImdbRating(imdbRating);
            programma.setImdbKey(imdbKey);

            // A group is added only after one of its programs survives every filter, so no group
            // tab starts empty.
            programmiInLista.add(programma);

            if (!listaGruppi.contains(gruppo))
                listaGruppi.add(gruppo);
        }

        final long fine = System.nanoTime();

        if (AppConfig.DEBUG)
            Log.d("PInOndaRestBiz", Long.toString((fine - inizio) / 1000000) + " ms");
    }

    /**
     * Builds and queues one GET. With following set and sky hidden the URL is
     * FOLLOWING_URL?data=D&ora=H&z=si&sky=no&nazione=no&reg=R&tab=T. Here R comes from
     * ReminderPrefs and T is the tab value. Only T is URL-encoded.
     */
    private void requestSchedule(String day, String start_hour, boolean following, String tab) {
        showProgress();

        // This is an exact, case-sensitive match. The favorites tab is replaced by the parameter
        // FavoriteStore builds from the channel repository, or by an empty string when there is no
        // store.
        if ((tab.equals(context.getString(R.string.preferiti)))) {
            if (favoriteStore != null)
                tab = favoriteStore.getTabParam(channelRepository);
            else tab = "";
        }

        String url;
        if (following) {
            url = AppConfig.FOLLOWING_URL
                    + "?data=" + day +
                    "&ora=" + start_hour +
                    "&z=si";
            // requestTag follows the mode, so the queue tag matches the request being sent.
            requestTag = "aseguire_string_req";
        } else {
            url = AppConfig.ON_AIR_URL
                    + "?data=" + day +
                    "&ora=" + start_hour +
                    "&z=si";

            requestTag = "inonda_string_req";
        }
        // Each set hide flag adds its own parameter. For example, with only premium and rsi set,
        // the URL gains &premium=no&rsi=no.
        if (nascondipremium) url += "&premium=no";
        if (nascondisky) url += "&sky=no";
        if (nascondiprima) url += "&prima=no";
        if (nascondirsi) url += "&rsi=no";

        url += "&nazione=no";

        url = url + "&reg=" + ReminderPrefs.getRegion();

        url = url + "&tab=" + android.net.Uri.encode(tab);
        // The final URL is kept because Volley caches a GET under its URL. The JSON error path
        // removes exactly this entry, so a bad body is not served again from cache.
        final String cacheKey = url;

        Request<String> strReq = new StringRequest(Request.Method.GET,
                url, new Response.Listener<String>() {

            @Override
            public void onResponse(String response) {
                error = null;
                // Arrays go through decodeArray. A null result is recorded as a data error below,
                // and the old lists are left untouched.
                response = ResponseDecoder.decodeArray(response);

                if (AppConfig.DEBUG) Log.d(logTag, String.valueOf(response));

                JSONArray jArray = null;
                try {
                    if (response != null)
                        jArray = new JSONArray(response);
                    else
                        error = new VolleyError("Errore dati ricevuti null");
                } catch (JSONException e) {
                    RequestManager.getInstance(AppController.getInstance()).getRequestQueue().getCache().remove(cacheKey);
                    error = new VolleyError("Errore decodifica json");
                    if (AppConfig.DEBUG)
                        e.printStackTrace();
                }

                if (jArray != null) {
                    parseSchedule(jArray);
                }
                // The listener is notified before the dialog is hidden on both paths, so it runs
                // while the dialog may still be visible.
                if (listener != null) listener.onLoaded();

                hideProgress();

            }

        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // The qualifier targets the outer field, which the parameter of the same name
                // would otherwise shadow.
                ScheduleFetcher.this.error = error;
                if (AppConfig.DEBUG)
                    VolleyLog.d(logTag, "Error: " + error.getMessage());
                CalendarRepository.showError(context, error);
                if (listener != null) listener.onLoaded();

                hideProgress();
            }
        });

        // The timeout starts at 5000 ms and doubles after each attempt, since multiplier 1 adds
        // the current timeout: 5000, 10000, 20000, 40000 ms over three retries.
        strReq.setRetryPolicy(new DefaultRetryPolicy(5000, 3, 1f));

        RequestManager.getInstance(AppController.getInstance()).
                addToRequestQueue(strReq, requestTag);
    }

    /**
     * Called first in requestSchedule. It shows the dialog made by loadCurrent or loadFollowing,
     * if one exists.
     */
    private void showProgress() {
        if ((pDialog != null) && (!pDialog.isShowing())) {
            pDialog.show();
        }
    }

    /**
     * Uses the static context, which is the one from the most recently constructed instance. Each
     * call dismisses the dialog of a load still pending and makes a new cancelable one. Without a
     * context no dialog appears, but the request is still sent.
     */
    public void loadFollowing(String day, String time, String channel) {
        hideProgress();
        if (context != null) {
            pDialog = new ProgressDialog(context);
            pDialog.setMessage(context.getString(R.string.caricamento));
            pDialog.setCancelable(true);
        }

        requestSchedule(day, time, true, channel);
    }

    /**
     * Same dialog setup as loadFollowing, but requests ON_AIR_URL under the inonda tag.
     */
    public void loadCurrent(String day, String time, String channel) {
        hideProgress();
        if (context != null) {
            pDialog = new ProgressDialog(context);
            pDialog.setMessage(context.getString(R.string.caricamento));
            pDialog.setCancelable(true);
        }

        requestSchedule(day, time, false, channel);
    }

    /**
     * Lets callers close the loading dialog themselves. It does nothing when none is showing.
     */
    public void dismissProgress() {
        hideProgress();
    }

    /**
     * null before any load and after a success with valid data. Otherwise it holds the Volley
     * error or the decoding error from the last finished request.
     */
    public VolleyError getError() {
        return error;
    }

    /**
     * Holds one listener. A new call replaces the previous one, and null stops notifications.
     */
    public void setListener(ScheduleListener l) {
        listener = l;
    }

    /**
     * onLoaded carries no data. Results come from getProgramsForChannel and failures from
     * getError.
     */
    public interface ScheduleListener {
        void onLoaded();
    }
}
