/*
 * Runs a programme search against the server and turns the JSON reply into a list of ProgrammaTV
 * entries. search creates an optional progress dialog and calls sendRequest, which builds the
 * query URL and queues a Volley GET. The response handler decodes the body and parses it with
 * parseResults into the shared results list. On success and on failure alike, it then notifies the
 * listener, which should read getError and then getResults. Results and the channel repository are
 * static, so all instances share them.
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

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import config.AppConfig;
import util.DateTimeParser;
import app.guide.RequestManager;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.DefaultRetryPolicy;

public class SearchBiz {

    /**
     * Static and reassigned by each constructor. parseResults uses it to look up channels by id.
     */
    private static ChannelRepository channelRepository;
    /**
     * Static, so it is shared between instances and replaced by each parse. A failed reply leaves
     * the previous list in place.
     */
    private static ListaProgrammiTV results;
    private String tag = SearchBiz.class.getSimpleName();
    private String requestTag = "ricerca_string_req";
    /**
     * Outcome of the last reply. It is null when the body decoded into a JSON array; otherwise it
     * holds the Volley error or one created for a null or malformed body.
     */
    private VolleyError error;
    /**
     * Created only by search, and only when a context is present. showProgress and hideProgress do
     * nothing while it is null.
     */
    private ProgressDialog progressDialog;
    private boolean excludePremium;
    private boolean excludeSky;
    private boolean excludePrima;
    private boolean excludeRsi;
    private SearchListener listener;
    private Context context;

    /**
     * Exclude flags are applied in two places. All four become URL parameters, and sky and premium
     * also filter each parsed entry by its channel group.
     */
    public SearchBiz(Context context, boolean excludePremium, boolean excludeSky, boolean excludePrima, boolean excludeRsi) {
        this.context = context;
        channelRepository = ChannelRepository.getInstance(context);
        this.excludePremium = excludePremium;
        this.excludeSky = excludeSky;
        this.excludePrima = excludePrima;
        this.excludeRsi = excludeRsi;
    }

    private void hideProgress() {
        if (progressDialog != null && progressDialog.isShowing())
            progressDialog.dismiss();
    }

    /**
     * Builds a fresh result list. An entry is skipped if it is not an object, lacks idCanale, maps
     * to an unknown or hidden channel, has an excluded group, or lacks ora, oraFine, data,
     * dataFine, nome or descrizione. All other fields are optional and keep their initial values.
     */
    private void parseResults(JSONArray rawResults) {

        // A new list is assigned before the loop, so an empty array gives an empty result instead
        // of the previous one.
        results = new ListaProgrammiTV();
        // Start time for the debug-only duration log after the loop.
        long startNanos = System.nanoTime();
        // One parser serves the start and end of every entry. Each getTime and getDate pair reads
        // the state left by the parse call just before it.
        DateTimeParser dateTimeParser = new DateTimeParser();

        for (int i = 0; i < rawResults.length(); i++) {

            // Every value is reset on each pass, so nothing carries over from the previous entry.
            // linkMymovies starts as an empty string, while the other optional strings start as
            // null.
            JSONObject progRaw = null;
            String data = null;
            String ora = null;
            String dataFine = null;
            String oraFine = null;
            String nome = null;
            String descrizione = null;
            String genere = null;
            String macroGenere = null;
            String linkWeb = null;
            String linkImmagine = null;
            char semaforo = ' ';
            int idPuntate = 0;
            int numeroPuntate = 0;
            String linkMymovies = "";
            String stagione = null;
            String episodio = null;
            String nazione = null;
            String regista = null;
            String cast = null;
            String linktrailer = null;
            String linkLocandina = null;
            String imdbKey = null;

            try {
                progRaw = rawResults.getJSONObject(i);
            } catch (JSONException e) {
                if (AppConfig.DEBUG) e.printStackTrace();
                // Elements that are not JSON objects are skipped.
                continue;
            }

            if (progRaw != null) {

                int idCanale;
                try {
                    idCanale = progRaw.getInt("idCanale");
                } catch (JSONException e) {
                    if (AppConfig.DEBUG) e.printStackTrace();
                    continue;
                }

                // The channel must be known locally and not hidden. Otherwise the entry is dropped
                // even though the server returned it.
                Canale canale = channelRepository.getChannel(idCanale);
                if (canale == null || canale.isNascosto()) continue;

                String gruppo = canale.getGruppo();

                // Only the groups for excludeSky and excludePremium are filtered here. excludePrima
                // and excludeRsi act only through the request URL.
                if ((gruppo.equalsIgnoreCase("sky") && (excludeSky)) ||
                            (gruppo.equalsIgnoreCase("mediaset premium") && (excludePremium)))
                    continue;

                try {
                    ora = progRaw.getString("ora");
                } catch (JSONException e) {
                    if (AppConfig.DEBUG) e.printStackTrace();
                    continue;
                }

                try {
                    oraFine = progRaw.getString("oraFine");
                } catch (JSONException e) {
                    if (AppConfig.DEBUG) e.printStackTrace();
                    continue;
                }

                try {
                    data = progRaw.getString("data");
                } catch (JSONException e) {
                    if (AppConfig.DEBUG) e.printStackTrace();
                    continue;
                }
                try {
                    dataFine = progRaw.getString("dataFine");
                } catch (JSONException e) {
                    if (AppConfig.DEBUG) e.printStackTrace();
                    continue;
                }
                try {
                    nome = progRaw.getString("nome");
                } catch (JSONException e) {
                    if (AppConfig.DEBUG) e.printStackTrace();
                    continue;
                }
                try {
                    descrizione = progRaw.getString("descrizione");
                } catch (JSONException e) {
                    e.printStackTrace();
                    continue;
                }
                try {
                    genere = progRaw.getString("genere");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                try {
                    macroGenere = progRaw.getString("macroGenere");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                try {
                    linkWeb = progRaw.getString("linkWeb");
                } catch (JSONException e) {
                    if (AppConfig.DEBUG) e.printStackTrace();
                }
                try {
                    linkImmagine = progRaw.getString("linkImmagine");
                } catch (JSONException e) {
                    if (AppConfig.DEBUG) e.printStackTrace();
                }
                try {
                    // Only the first character is kept, so "AB" gives 'A'. An empty string leaves
                    // the blank default.
                    if (!progRaw.getString("semaforo").isEmpty()) {
                        semaforo = progRaw.getString("semaforo").charAt(0);
                    }
                } catch (JSONException e) {
                    if (AppConfig.DEBUG) e.printStackTrace();
                }
                try {
                    idPuntate = progRaw.getInt("id_puntate");
                } catch (JSONException e) {
                    // optional field, stays 0
                }
                try {
                    numeroPuntate = progRaw.getInt("nPuntate");
                } catch (JSONException e) {
                    if (AppConfig.DEBUG) e.printStackTrace();
                }
                try {
                    linkMymovies = progRaw.getString("linkMymovies");
                } catch (JSONException e) {
                    if (AppConfig.DEBUG) e.printStackTrace();
                }
                float rating = 0;
                try {
                    // The rating arrives as a string: "7.5" gives 7.5f. A missing field or text
                    // such as "null" fails to parse and leaves 0.
                    rating = Float.parseFloat(progRaw.getString("rating"));
                } catch (JSONException | NumberFormatException e) {
                    if (AppConfig.DEBUG) e.printStackTrace();
                }
                try {
                    // The server can send the literal text "null", in any case, for an absent
                    // value. It becomes a real null here and in the similar fields below.
                    stagione = progRaw.getString("s");
                    if (stagione.equalsIgnoreCase("null")) stagione = null;
                } catch (JSONException e) {
                    if (AppConfig.DEBUG) e.printStackTrace();
                }
                try {
                    episodio = progRaw.getString("e");
                    if (episodio.equalsIgnoreCase("null")) episodio = null;
                } catch (JSONException e) {
                    if (AppConfig.DEBUG) e.printStackTrace();
                }
                // A missing or non-integer year stays 0.
                int anno = 0;
                try {
                    anno = progRaw.getInt("anno");
                } catch (JSONException e) {
                    if (AppConfig.DEBUG) e.printStackTrace();
                }
                try {
                    nazione = progRaw.getString("nazione");
                    if (nazione.equalsIgnoreCase("null")) nazione = null;
                } catch (JSONException e) {
                    if (AppConfig.DEBUG) e.printStackTrace();
                }
                try {
                    regista = progRaw.getString("regista");
                    if (regista.equalsIgnoreCase("null")) regista = null;
                } catch (JSONException e) {
                    if (AppConfig.DEBUG) e.printStackTrace();
                }
                try {
                    cast = progRaw.getString("cast");
                    if (cast.equalsIgnoreCase("null")) cast = null;
                } catch (JSONException e) {
                    if (AppConfig.DEBUG) e.printStackTrace();
                }
                try {
                    linktrailer = progRaw.getString("linktrailer");
                    if (linktrailer.equalsIgnoreCase("null")) linktrailer = null;
                } catch (JSONException e) {
                    if (AppConfig.DEBUG) e.printStackTrace();
                }
                try {
                    linkLocandina = progRaw.getString("linkLocandina");
                    if (linkLocandina.equalsIgnoreCase("null")) linkLocandina = null;
                } catch (JSONException e) {
                    if (AppConfig.DEBUG) e.printStackTrace();
                }
                // -1 means no IMDb rating. It stays -1 when the field is missing or is exactly
                // "null"; this check is case-sensitive.
                float imdbRating = -1;
                try {
                    if (!progRaw.getString("imdbRating").equals("null")) {
                        imdbRating = Float.parseFloat(progRaw.getString("imdbRating"));
                    }
                } catch (JSONException e) {
                    if (AppConfig.DEBUG) e.printStackTrace();
                }
                try {
                    imdbKey = progRaw.getString("imdbKey");
                    if (imdbKey.equalsIgnoreCase("null")) imdbKey = null;
                } catch (JSONException e) {
                    if (AppConfig.DEBUG) e.printStackTrace();
                }

                ProgrammaTV progTv = new ProgrammaTV();
                progTv.setIdCanale(idCanale);
                progTv.setNome(nome);
                // Start and end each go through the parser. The stored date and time are the
                // values it returns, not the raw JSON strings.
                dateTimeParser.parse(data, ora);
                ora = dateTimeParser.getTime();
                data = dateTimeParser.getDate();
                progTv.setOra(ora);
                progTv.setData(data);
                dateTimeParser.parse(dataFine, oraFine);
                oraFine = dateTimeParser.getTime();
                dataFine = dateTimeParser.getDate();
                progTv.setOraFine(oraFine);
                progTv.setDataFine(dataFine);
                progTv.setDescrizione(descrizione);
                progTv.setGenere(genere);
                progTv.setMacroGenere(macroGenere);
                progTv.setLinkWeb(linkWeb);
                progTv.setLinkImmagine(linkImmagine);
                progTv.setSemaforo(semaforo);
                progTv.setIdPuntate(idPuntate);
                progTv.setNumeroPuntate(numeroPuntate);
                progTv.setLinkMymovies(linkMymovies);
                progTv.setRating(rating);
                progTv.setStagione(stagione);
                progTv.setEpisodio(episodio);
                progTv.setAnno(anno);
                progTv.setNazione(nazione);
                progTv.setRegista(regista);
                progTv.setCast(cast);
                progTv.setLinkTrailer(linktrailer);
                progTv.setLinkLocandina(linkLocandina);
                progTv.setImdbRating(imdbRating);
                progTv.setImdbKey(imdbKey);
                results.add(progTv);
            }
        }
        long endNanos = System.nanoTime();
        // Converts nanoseconds to whole milliseconds by dividing by 1,000,000, so 12,500,000 ns
        // logs as 12 ms.
        long duration = (endNanos - startNanos) / 1000000;
        if (AppConfig.DEBUG) Log.d("RicercaRestBiz", Long.toString(duration) + " ms");
    }

    /**
     * Builds the query URL. The text is URL-encoded as UTF-8, each exclude flag adds a "=no"
     * parameter, and nazione and the region are always appended.
     */
    private void sendRequest(String queryString) {

        // Shows the dialog that search created, if there is one.
        showProgress();
        String queryStringParam;
        try {
            queryStringParam = URLEncoder.encode(queryString, "utf-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            // This fallback sends an empty q parameter.
            queryStringParam = "";
        }
        // For example, the query "tg sport" with only excludeSky set becomes
        // SEARCH_URL?q=tg+sport&sky=no&nazione=no&reg=<region>, because URLEncoder turns spaces
        // into '+'.
        String requestUrl = AppConfig.SEARCH_URL + "?q=" + queryStringParam;
        if (excludePremium) {
            requestUrl = requestUrl + "&premium=no";
        }
        if (excludeSky) {
            requestUrl = requestUrl + "&sky=no";
        }
        if (excludePrima) {
            requestUrl = requestUrl + "&prima=no";
        }
        if (excludeRsi) {
            requestUrl = requestUrl + "&rsi=no";
        }
        requestUrl = requestUrl + "&nazione=no";
        // The region from ReminderPrefs is appended as it is, without encoding.
        String region = ReminderPrefs.getRegion();
        requestUrl = requestUrl + "&reg=" + region;
        // Holds the final URL for the callback. For a GET, Volley caches the response under this
        // URL, which lets a malformed reply be evicted below.
        final String cacheKey = requestUrl;
        StringRequest strReq = new StringRequest(Request.Method.GET, requestUrl,
                                                    new Response.Listener<String>() {

                                                        @Override
                                                        public void onResponse(String response) {
                                                            JSONArray jsonArray = null;
                                                            // Cleared first so that an earlier failure does not
                                                            // remain once a reply arrives.
                                                            error = null;
                                                            hideProgress();
                                                            // The body goes through ResponseDecoder before JSON
                                                            // parsing. A null result is recorded as an error and
                                                            // parsing is skipped.
                                                            String decodedResponse = ResponseDecoder.decode(response);
                                                            if (AppConfig.DEBUG) Log.d(tag, String.valueOf(decodedResponse));
                                                            try {
                                                                if (decodedResponse != null) {
                                                                    jsonArray = new JSONArray(decodedResponse);
                                                                } else {
                                                                    error = new VolleyError("Errore dati ricevuti null");
                                                                }
                                                            } catch (JSONException e) {
                                                                // Removing the cached entry makes the next identical
                                                                // search go to the network instead of reusing the
                                                                // malformed body.
                                                                RequestManager.getInstance(AppController.getInstance()).getRequestQueue().getCache().remove(cacheKey);
                                                                error = new VolleyError("Errore decodifica json");
                                                                if (AppConfig.DEBUG) e.printStackTrace();
                                                            }
                                                            if (jsonArray != null) {
                                                                parseResults(jsonArray);
                                                            }
                                                            // Called on every outcome. The listener tells
                                                            // success from failure with getError.
                                                            if (listener != null) listener.onSearchCompleted();
                                                        }
                                                    }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError err) {

                error = err;
                if (AppConfig.DEBUG) VolleyLog.d(tag, "Error: " + err.getMessage());
                hideProgress();
                // Further handling of the failure is passed to
                // CalendarRepository.handleVolleyError with this instance's context.
                CalendarRepository.handleVolleyError(context, err);
                if (listener != null) listener.onSearchCompleted();
            }
        });
        // Adding request to request queue
        strReq.setRetryPolicy(new DefaultRetryPolicy(5000, 3, 1.0f));
        // Under the retry policy set just above, the first attempt waits 5000 ms and up to 3
        // retries follow. With multiplier 1.0, Volley doubles the timeout on each retry: 10000,
        // 20000 and 40000 ms. The request is queued under requestTag in the app-wide queue.
        RequestManager.getInstance(AppController.getInstance()).addToRequestQueue(strReq, requestTag);
    }

    private void showProgress() {
        if (progressDialog != null && !progressDialog.isShowing()) {
            progressDialog.show();
        }
    }

    /**
     * Each call builds a new cancelable progress dialog when a context is present, then starts the
     * request. Results arrive later through the listener, not as a return value.
     */
    public void search(String searchStr) {

        if (context != null) {
            progressDialog = new ProgressDialog(context);
            progressDialog.setMessage(context.getString(R.string.caricamento));
            progressDialog.setCancelable(true);
        }
        sendRequest(searchStr);
    }

    /**
     * Meant to be read inside onSearchCompleted, together with getResults.
     */
    public VolleyError getError() {
        return error;
    }

    public ListaProgrammiTV getResults() {
        return results;
    }

    public void setListener(SearchListener listener) {
        this.listener = listener;
    }

    /**
     * A single callback, fired after both successful and failed requests.
     */
    public interface SearchListener {
        void onSearchCompleted();
    }
}
