/*
 * Fetches a day's TV schedule (or a single program by id) over Volley, parses the JSON array into
 * a static program list shared by every instance, and serves filtered views of that list. load or
 * loadById builds a query URL from the date, sort mode, tab and hide flags, then requestPrograms
 * queues a GET. On success the body goes through ResponseDecoder and parseResponse, which rebuilds
 * the static programs and groupNames. Success and failure both end with the listener's onLoaded,
 * so callers must check getError. The static getters need a constructor call, which sets the
 * static stores, and a finished parse before use.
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

import app.guide.RequestManager;
import config.AppConfig;
import util.DateTimeParser;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.DefaultRetryPolicy;

/**
 * Classe per estrarre tutti i programmi della giornata remoti.
 */
public class ProgramListLoader {

    /**
     * Static state is written by the constructor, load and parseResponse. The most recent instance
     * and the most recent response win for every reader of the static getters.
     */
    private static FavoriteStore favoriteStore;
    private static ChannelRepository channelRepository;
    private static Context appContext;
    private static ListaProgrammiTV programs;
    private static ArrayList<String> groupNames;
    private static int sortMode;

    /**
     * True means hide. All four are sent as query parameters, but only sky and premium are also
     * filtered out locally in parseResponse.
     */
    private boolean hidePremium, hideSky, hidePrima, hideRsi;
    /**
     * Null after a successfully decoded response; otherwise holds the network, null-body or JSON
     * error from the last request.
     */
    private VolleyError error;
    private ProgressDialog progressDialog;
    private ProgramsListener listener;

    private String logTag = ScheduleFetcher.class.getSimpleName();
    /**
     * Tag under which requests are added to the RequestManager queue.
     */
    private String requestTag = "programmi_string_req";

    /**
     * Called exactly once per request that was actually queued, on both success and error.
     */
    public interface ProgramsListener {
        void onLoaded();
    }

    /**
     * Overwrites the static context, repository and favourite store, so the static getters and the
     * error display use whatever context the last constructor received.
     */
    public ProgramListLoader(Context context, boolean premium, boolean sky, boolean prima, boolean rsi) {
        appContext = context;
        channelRepository = ChannelRepository.getInstance(appContext);
        favoriteStore = FavoriteStore.getInstance(appContext);
        hidePremium = premium;
        hideSky = sky;
        hidePrima = prima;
        hideRsi = rsi;
    }

    /**
     * Splits the list in one pass into favourite and non-favourite channels, keeping the original
     * order inside each, then appends the second to the first. For channels A (favourite), B, A, C
     * the result is A, A, B, C. With no favourites the shared list itself is returned, not a copy.
     */
    public static ListaProgrammiTV getProgramsFavoritesFirst() {

        // se l'utente non ha nessun preferito, ripristina tutti i programmi
        if (favoriteStore.isEmpty()) {
            return programs;
        }

        // altrimenti ripristina prima i preferiti
        ListaProgrammiTV favPrograms = new ListaProgrammiTV();
        ArrayList<ProgrammaTV> notFavPrograms = new ListaProgrammiTV();

        for (ProgrammaTV programma : programs) {
            int chCode = programma.getIdCanale();
            if (favoriteStore.isFavorite(chCode)) {
                favPrograms.add(programma);
            } else {
                notFavPrograms.add(programma);
            }
        }
        favPrograms.addAll(notFavPrograms);
        return favPrograms;
    }

    /**
     * The favourites tab is recognised by the localised tab title; any other tab is treated as a
     * channel group name.
     */
    public static ListaProgrammiTV getProgramsForTab(final String tab) {
        ListaProgrammiTV programsForTab = new ListaProgrammiTV();

        if (tab.equals(AppController.getInstance().getString(R.string.preferiti))) {
            // i preferiti li pesca direttamente dalla lista programmi
            FavoriteStore favoriteStore = FavoriteStore.getInstance(AppController.getInstance());
            for (ProgrammaTV programma : programs) {
                int chCode = programma.getIdCanale();
                if (favoriteStore.isFavorite(chCode)) {
                    // The channel name comes from the static store, while the favourite test uses
                    // the local one fetched from AppController.
                    String nomeCan = ProgramListLoader.favoriteStore.getChannelName(chCode);
                    // This mutates the shared ProgrammaTV, so the name stays set in the static
                    // list after this call.
                    programma.setNomeCanale(nomeCan);
                    programsForTab.add(programma);
                }
            }
            // Modes 1 and 5 are re-sorted chronologically here; mode 4 keeps the order the server
            // sent.
            if (sortMode == 1 ||
                    sortMode == 5) {
                // serve il riordino
                Collections.sort(programsForTab, new Comparator<ProgrammaTV>() {
                    @Override
                    public int compare(ProgrammaTV p1, ProgrammaTV p2) {
                        // The key is the date text followed by the time text, compared as strings.
                        // It orders correctly only while DateTimeParser emits fixed-width,
                        // most-significant-first fields. For example, on the same date 20:30 sorts
                        // before 21:00. Collections.sort is stable, so equal keys keep their list
                        // order.
                        String ora1 = p1.getDataInizio() + p1.getOraInizio();
                        String ora2 = p2.getDataInizio() + p2.getOraInizio();
                        return ora1.compareTo(ora2);
                    }
                });
            }
        } else {
            for (ProgrammaTV programma : programs) {
                // Programs whose channel is unknown to the repository are dropped. The group match
                // is case-sensitive, unlike the case-insensitive checks in parseResponse.
                Canale canale = channelRepository.getCanale(programma.getIdCanale());
                if (canale != null) {
                    if (canale.getGruppo().equals(tab)) {
                        programsForTab.add(programma);
                    }
                }
            }
        }
        return programsForTab;
    }

    private void hideProgressDialog() {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    /**
     * Replaces both static lists with fresh ones before the loop, so a response that yields no
     * usable elements leaves them empty rather than stale.
     */
    private void parseResponse(JSONArray jsonArray) {

        programs = new ListaProgrammiTV();
        groupNames = new ArrayList<>();

        long iniTime = System.nanoTime();
        DateTimeParser dateConverter = new DateTimeParser();

        // An element is skipped if it is not an object, lacks an integer idCanale, or belongs to
        // an unknown, hidden or locally hidden channel group.
        for (int i = 0; i < jsonArray.length(); i++) {

            JSONObject jprogramma = null;
            try {
                jprogramma = jsonArray.getJSONObject(i);
            } catch (JSONException e) {
                if (AppConfig.DEBUG) e.printStackTrace();
                continue;
            }

            if (jprogramma == null) continue;

            int idCan;
            try {
                idCan = jprogramma.getInt("idCanale");
            } catch (JSONException e) {
                if (AppConfig.DEBUG) e.printStackTrace();
                continue;
            }

            Canale canale = channelRepository.getCanale(idCan);
            if ((canale == null) || (canale.isNascosto())) continue;
            String gruppo = canale.getGruppo();

            // Sky and premium groups are dropped here as well as requested away by the URL flags,
            // in case the server still returns them.
            if (gruppo.equalsIgnoreCase("sky") && this.hideSky) continue;
            if (gruppo.equalsIgnoreCase("mediaset premium") && this.hidePremium) continue;

            String oraInizio;
            String oraFine;
            String dataInizio;
            String dataFine;
            String nome;
            String descr;
            String genere;
            String macroGenere;
            String linkInfo;
            int idPunt;
            String linkMymovies;
            String linkRefPic;
            float rating;
            int nPuntate;
            String stagione;
            String episodio;
            int annoInt;
            String nazione;
            String regista;
            String cast;
            String trailer;
            String linkLocandina;
            float imdbRating;
            // Initialised here because the try below may not assign it.
            String imdbKey = null;

            char semaforo = ' ';
            // The six fields read directly in this block are mandatory: if any is missing, the
            // outer catch skips the whole element. Every other field has its own try, so when
            // absent it keeps its default.
            try {
                oraInizio = jprogramma.getString("ora");
                oraFine = jprogramma.getString("oraFine");
                dataInizio = jprogramma.getString("data");
                dataFine = jprogramma.getString("dataFine");
                nome = jprogramma.getString("nome");
                descr = jprogramma.getString("descrizione");
                // Missing genre or macro-genre leaves null and always prints the stack trace, not
                // just in debug builds.
                genere = null;
                try {
                    genere = jprogramma.getString("genere");
                } catch (JSONException g) {
                    g.printStackTrace();
                }
                macroGenere = null;
                try {
                    macroGenere = jprogramma.getString("macroGenere");
                } catch (JSONException g) {
                    g.printStackTrace();
                }
                linkInfo = null;
                try {
                    linkInfo = jprogramma.getString("linkWeb");
                } catch (JSONException l) {
                    if (AppConfig.DEBUG) l.printStackTrace();
                }
                linkRefPic = null;
                try {
                    linkRefPic = jprogramma.getString("linkImmagine");
                } catch (JSONException l) {
                    if (AppConfig.DEBUG) l.printStackTrace();
                }
                semaforo = ' ';
                try {
                    // Only the first character is kept; an empty string keeps the blank default.
                    if (!jprogramma.getString("semaforo").isEmpty()) {
                        semaforo = jprogramma.getString("semaforo").charAt(0);
                    }
                } catch (JSONException j) {
                    if (AppConfig.DEBUG) j.printStackTrace();
                }
                idPunt = 0;
                try {
                    // Defaults to 0 when absent; the same 0 default applies to nPuntate and anno.
                    idPunt = jprogramma.getInt("id_puntate");
                } catch (JSONException j) {
                    // campo facoltativo
                }
                nPuntate = 0;
                try {
                    nPuntate = jprogramma.getInt("nPuntate");
                } catch (JSONException j) {
                    if (AppConfig.DEBUG) j.printStackTrace();
                }
                // Defaults to an empty string, unlike the other links, which default to null.
                linkMymovies = "";
                try {
                    linkMymovies = jprogramma.getString("linkMymovies");
                } catch (JSONException j) {
                    if (AppConfig.DEBUG) j.printStackTrace();
                }
                rating = 0.0f;
                try {
                    // The rating arrives as text. A missing or non-numeric value leaves 0.0.
                    rating = Float.parseFloat(jprogramma.getString("rating"));
                } catch (JSONException | NumberFormatException j) {
                    if (AppConfig.DEBUG) j.printStackTrace();
                }
                stagione = null;
                episodio = null;
                try {
                    stagione = jprogramma.getString("s");
                    // A value spelled null, in any letter case, is turned into a real null. The
                    // same mapping is applied to the fields below.
                    if (stagione.equalsIgnoreCase("null")) stagione = null;
                } catch (JSONException j) {
                    if (AppConfig.DEBUG) j.printStackTrace();
                }
                try {
                    episodio = jprogramma.getString("e");
                    if (episodio.equalsIgnoreCase("null")) episodio = null;
                } catch (JSONException j) {
                    if (AppConfig.DEBUG) j.printStackTrace();
                }
                annoInt = 0;
                try {
                    annoInt = jprogramma.getInt("anno");
                } catch (JSONException j) {
                    if (AppConfig.DEBUG) j.printStackTrace();
                }
                nazione = null;
                try {
                    nazione = jprogramma.getString("nazione");
                    if (nazione.equalsIgnoreCase("null")) nazione = null;
                } catch (JSONException j) {
                    if (AppConfig.DEBUG) j.printStackTrace();
                }
                regista = null;
                try {
                    regista = jprogramma.getString("regista");
                    if (regista.equalsIgnoreCase("null")) regista = null;
                } catch (JSONException j) {
                    if (AppConfig.DEBUG) j.printStackTrace();
                }
                cast = null;
                try {
                    cast = jprogramma.getString("cast");
                    if (cast.equalsIgnoreCase("null")) cast = null;
                } catch (JSONException j) {
                    if (AppConfig.DEBUG) j.printStackTrace();
                }
                trailer = null;
                try {
                    trailer = jprogramma.getString("linktrailer");
                    if (trailer.equalsIgnoreCase("null")) trailer = null;
                } catch (JSONException j) {
                    if (AppConfig.DEBUG) j.printStackTrace();
                }
                linkLocandina = null;
                try {
                    linkLocandina = jprogramma.getString("linkLocandina");
                    if (linkLocandina.equalsIgnoreCase("null")) linkLocandina = null;
                } catch (JSONException j) {
                    if (AppConfig.DEBUG) j.printStackTrace();
                }
                // -1 marks an absent IMDb rating, both when the key is missing and when it holds
                // exactly the text null.
                imdbRating = -1f;
                try {
                    imdbRating = !jprogramma.getString("imdbRating").equals("null") ?
                            Float.parseFloat(jprogramma.getString("imdbRating")) : -1f;
                } catch (JSONException j) {
                    if (AppConfig.DEBUG) j.printStackTrace();
                }
                try {
                    imdbKey = jprogramma.getString("imdbKey");
                    if (imdbKey.equalsIgnoreCase("null")) {
                        imdbKey = null;
                    }
                } catch (JSONException j) {
                    if (AppConfig.DEBUG) j.printStackTrace();
                }

            } catch (JSONException e1) {
                e1.printStackTrace();
                continue;
            }

            ProgrammaTV programTV = new ProgrammaTV();

            programTV.setIdCanale(idCan);
            programTV.setNome(nome);
            // The converter is reused for the end time, so getDate and getTime must be read right
            // after each parse call.
            dateConverter.parse(dataInizio, oraInizio);
            // Stores the parser's normalised date and time in place of the raw server strings,
            // which is what the sort in getProgramsForTab compares.
            dataInizio = dateConverter.getDate();
            oraInizio = dateConverter.getTime();
            programTV.setDataInizio(dataInizio);
            programTV.setOraInizio(oraInizio);
            dateConverter.parse(dataFine, oraFine);
            dataFine = dateConverter.getDate();
            oraFine = dateConverter.getTime();
            programTV.setDataFine(dataFine);
            programTV.setOraFine(oraFine);
            programTV.setDescrizione(descr);
            programTV.setGenere(genere);
            programTV.setMacroGenere(macroGenere);
            programTV.setLinkWeb(linkInfo);
            programTV.setLinkImmagine(linkRefPic);
            programTV.setSemaforo(semaforo);
            programTV.setIdPuntate(idPunt);
            programTV.setNumPuntate(nPuntate);
            programTV.setLinkMymovies(linkMymovies);
            programTV.setRating(rating);
            programTV.setStagione(stagione);
            programTV.setEpisodio(episodio);
            programTV.setAnno(annoInt);
            programTV.setNazione(nazione);
            programTV.setRegista(regista);
            programTV.setCast(cast);
            programTV.setLinkTrailer(trailer);
            programTV.setLinkLocandina(linkLocandina);
            programTV.setImdbRating(imdbRating);
            programTV.setImdbKey(imdbKey);

            programs.add(programTV);

            // aggiungi il gruppo, se non già presente
            if (!groupNames.contains(gruppo)) {
                groupNames.add(gruppo);
            }
        }

        // Debug-only timing. Nanoseconds are divided by 1,000,000 with integer division, so
        // 42,500,000 ns logs as 42 ms.
        if (AppConfig.DEBUG) {
            long stopTime = System.nanoTime();
            long elapsedTime = (stopTime - iniTime);
            String ms = Long.toString(elapsedTime / 1000000);
            Log.d("ProgrammiRestBiz", ms + " ms");
        }
    }

    /**
     * Shows the dialog, then queues a string GET whose two callbacks set error, hide the dialog
     * and notify the listener.
     */
    private void requestPrograms(String url) {
        showProgressDialog();

        Request<String> strReq = new StringRequest(Request.Method.GET,
                url, new Response.Listener<String>() {

            @Override
            public void onResponse(String response) {
                // Cleared first so an earlier failure does not linger after a good response; it is
                // set again below if decoding fails.
                error = null;
                hideProgressDialog();

                // The raw body is decoded before JSON parsing; a null result is reported as an
                // error.
                response = ResponseDecoder.decode(response);
                if (AppConfig.DEBUG) Log.d(logTag, String.valueOf(response));

                JSONArray jsonArray = null;

                try {
                    if (response != null) {
                        jsonArray = new JSONArray(response);
                    } else {
                        error = new VolleyError("Errore dati ricevuti null");
                    }
                } catch (JSONException j) {
                    // The cached body for this URL is evicted so a retry fetches it afresh instead
                    // of failing on the same bad cache entry.
                    RequestManager.getInstance(AppController.getInstance()).getRequestQueue().getCache().remove(url);
                    error = new VolleyError("Errore decodifica json");
                    if (AppConfig.DEBUG) j.printStackTrace();
                }

                // When the body is null or invalid, parseResponse is not called and the static
                // list keeps its previous content.
                if (jsonArray != null) {
                    parseResponse(jsonArray);
                }

                // Fires even after a decoding error; listeners tell success from failure through
                // getError.
                if (listener != null) {
                    listener.onLoaded();
                }
            }
        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError volleyError) {

                error = volleyError;
                if (AppConfig.DEBUG) VolleyLog.d(logTag, "Error: " + volleyError.getMessage());

                hideProgressDialog();

                // Shows the error using the context stored by the last constructor.
                CalendarRepository.showError(appContext, volleyError);

                if (listener != null) {
                    listener.onLoaded();
                }
            }
        });

        // 5000 ms initial timeout, up to 3 retries, multiplier 1.0. Volley grows the timeout by
        // itself times the multiplier on each retry, giving 5, 10, 20 and 40 seconds per attempt,
        // about 75 seconds at worst.
        strReq.setRetryPolicy(new DefaultRetryPolicy(5000, 3, 1.0f));

        // inserisco nella request queue
        RequestManager.getInstance(AppController.getInstance()).addToRequestQueue(strReq, requestTag);

    }

    private void showProgressDialog() {
        if (progressDialog != null && !progressDialog.isShowing())
            progressDialog.show();
    }

    /**
     * Writes the static sortMode that getProgramsForTab reads, so the later tab view uses the mode
     * of the last load.
     */
    public void load(String data, int sortMode, String tab) {
        this.sortMode = sortMode;

        String urlString = "";

        String voto_flag;
        String tabParam;

        // For the favourites tab the server receives a parameter built by the favourite store from
        // the channel repository. Other tabs send their own title.
        if (tab.equals(appContext.getString(R.string.preferiti))) {
            tabParam = (favoriteStore != null) ? favoriteStore.getTabParam(channelRepository) : "";
        } else {
            tabParam = tab;
        }

        voto_flag = "&z=si";

        // Mode 1 uses the tab URL and mode 5 the sorted URL, both with the tab parameter; mode 4
        // uses the date URL without a tab. Any other mode leaves the URL empty.
        switch (sortMode) {
            case 1:
                urlString = AppConfig.PROGRAMS_TAB_URL + "?data=" + data + voto_flag + "&tab=" + android.net.Uri.encode(tabParam);
                break;
            case 5:
                urlString = AppConfig.PROGRAMS_SORTED_URL + "?data=" + data + voto_flag + "&tab=" + android.net.Uri.encode(tabParam);
                break;
            case 4:
                urlString = AppConfig.PROGRAMS_DATE_URL + "?data=" + data + voto_flag;
                break;
        }

        // With an unsupported mode nothing is queued, so the listener is never called for this
        // load.
        if (urlString.isEmpty()) return;

        // Each hide flag appends a parameter. For example, mode 4 with only sky hidden gives
        // DATE_URL?data=D&z=si&sky=no&nazione=no&reg=R.
        if (this.hidePremium) {
            urlString += "&premium=no";
        }
        if (this.hideSky) {
            urlString += "&sky=no";
        }
        if (this.hidePrima) {
            urlString += "&prima=no";
        }
        if (this.hideRsi) {
            urlString += "&rsi=no";
        }

        urlString += "&nazione=no";

        // The region from ReminderPrefs is appended last to every URL.
        urlString = urlString + "&reg=" + ReminderPrefs.getRegion();
        requestPrograms(urlString);
    }

    /**
     * Reuses the same request path, so the single program's response replaces the shared static
     * list just like a full load.
     */
    public void loadById(int idPuntate) {
        String urlString = AppConfig.PROGRAM_ID_URL + "?id=" + idPuntate + "&z=si&nazione=no";
        urlString = urlString + "&reg=" + ReminderPrefs.getRegion();
        requestPrograms(urlString);
    }

    /**
     * Only hides the dialog. The queued request is not cancelled here, so onLoaded still fires
     * when it completes.
     */
    public void stopLoading() {
        hideProgressDialog();
    }

    public VolleyError getError() {
        return error;
    }

    /**
     * Holds a single listener; setting a new one replaces the previous one.
     */
    public void setListener(ProgramsListener listener) {
        this.listener = listener;
    }
}
