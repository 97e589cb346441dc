/*
 * Fetches one TV program's detail over Volley and turns the JSON into a ProgrammaTV kept in a
 * static field. fetchByKey builds the URL and passes it to sendRequest, which queues a GET with
 * retries. The success callback decodes the body through ResponseDecoder, parses it as a JSON
 * object, calls parseProgram and then notifies the listener. The error path also calls onLoaded,
 * so the listener runs once for each finished request, whether or not a program was built. Callers
 * read the result through the static getProgram after onLoaded. Because that field is shared, a
 * later load by any instance replaces it.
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
import com.dalleren.guidatv.entities.ProgrammaTV;

import org.json.JSONException;
import org.json.JSONObject;

import config.AppConfig;
import app.guide.RequestManager;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.toolbox.StringRequest;
import util.DateTimeParser;

/**
 * Request and decode a TV program detail payload by unique program key.
 */
public class ProgramDetailFetcher {
    private String logTag = "ProgrammaRestBiz";
    /**
     * Tag under which RequestManager queues every request sent by this class.
     */
    private String requestTag = "programma_string_req";

    /**
     * context, channelRepository and programma are static, so every instance shares them. The most
     * recent constructor call sets the context and channel repository used by all instances.
     */
    private static Context context;
    private ProgressDialog pDialog;
    private static ChannelRepository channelRepository;
    private DetailListener listener;
    private static ProgrammaTV programma;
    /**
     * Failure of the last finished request. A success callback clears it first, then sets it again
     * when the data is null or the JSON is bad.
     */
    private VolleyError error;

    /**
     * parseProgram reads the static channelRepository, so an instance must exist before any
     * response is parsed.
     */
    public ProgramDetailFetcher(Context context) {
        this.context = context;

        channelRepository = ChannelRepository.getInstance(context);
    }

    /**
     * Returns null until some response parses fully. A parse that fails leaves the earlier program
     * in place.
     */
    public static ProgrammaTV getProgram() {
        return programma;
    }

    /**
     * Acts only when a dialog exists and is hidden, so a repeated call never shows it twice.
     */
    private void showProgress() {
        if ((pDialog != null) && (!pDialog.isShowing())) {
            pDialog.show();
        }
    }

    /**
     * Does nothing when pDialog is null or already dismissed.
     */
    private void hideProgress() {
        if ((pDialog != null) && (pDialog.isShowing())) {
            pDialog.dismiss();
        }
    }

    private void sendRequest(String url) {
        showProgress();

        Request<String> strReq = new StringRequest(Request.Method.GET,
                url, new Response.Listener<String>() {

            @Override
            public void onResponse(String response) {
                // Cleared first, so a failure from an earlier request does not outlive this
                // success.
                error = null;
                hideProgress();
                // The raw body goes through ResponseDecoder before JSON parsing. A null result is
                // recorded as a data error below.
                response = ResponseDecoder.decodeObject(response);

                if (AppConfig.DEBUG) Log.d(logTag, String.valueOf(response));

                JSONObject jObj = null;
                try {
                    if (response != null)
                        jObj = new JSONObject(response);
                    else
                        error = new VolleyError("Errore dati ricevuti null");
                } catch (JSONException e) {
                    // Runs only when the decoded text is not valid JSON. It drops the cached
                    // answer, which Volley keeps under the request's URL.
                    RequestManager.getInstance(AppController.getInstance()).getRequestQueue().getCache().remove(url);
                    error = new VolleyError("Errore decodifica json");
                    if (AppConfig.DEBUG)
                        e.printStackTrace();
                }

                // parseProgram runs only on a valid object. On both failure paths the listener
                // still fires, so it cannot assume a new program was built.
                if (jObj != null) {
                    parseProgram(jObj);
                }
                if (listener != null) listener.onLoaded();
            }

        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                // The qualifier targets the outer field, which the parameter of the same name
                // would otherwise shadow.
                ProgramDetailFetcher.this.error = error;
                if (AppConfig.DEBUG)
                    VolleyLog.d(logTag, "Error: " + error.getMessage());
                hideProgress();
                // The error is reported using the shared static context, which is the one from the
                // most recently built instance.
                CalendarRepository.showError(context, error);
                if (listener != null) listener.onLoaded();
            }
        });

        // Volley adds timeout times multiplier after each attempt, so the timeouts run 5000,
        // 10000, 20000 and 40000 ms across the first try and three retries.
        strReq.setRetryPolicy(new DefaultRetryPolicy(5000, 3, 1f));

        RequestManager.getInstance(AppController.getInstance()).
                addToRequestQueue(strReq, requestTag);

    }

    /**
     * A miss on idCanale, ora, oraFine, data, dataFine, nome or descrizione ends parsing and
     * leaves programma untouched. An unknown channel does the same. Every other field falls back
     * to its default below.
     */
    private void parseProgram(JSONObject jo) {
        if (jo != null) {
            int idEmittente = 0;
            try {
                idEmittente = jo.getInt("idCanale");
            } catch (JSONException e) {
                if (AppConfig.DEBUG)
                    e.printStackTrace();
                return;
            }

            if (channelRepository.getCanale(idEmittente) == null) {
                return;
            }

            String orainizio = "";
            String orafine = "";
            String datainizio = "";
            String datafine = "";
            String nome = "";
            String descrizione = "";
            String linkImmagine = null;
            String genere = null;
            String macroGenere = null;
            String linkWeb = null;
            char semaforo = ' ';
            int idPuntata = 0;
            int numPuntate = 0;
            String linkMymovies = "";
            float valutazioneMedia = 0.0f;

            try {
                orainizio = jo.getString("ora");
            } catch (JSONException e) {
                e.printStackTrace();
                return;
            }

            try {
                orafine = jo.getString("oraFine");
            } catch (JSONException e) {
                e.printStackTrace();
                return;
            }

            try {
                datainizio = jo.getString("data");
            } catch (JSONException e) {
                e.printStackTrace();
                return;
            }

            try {
                datafine = jo.getString("dataFine");
            } catch (JSONException e) {
                e.printStackTrace();
                return;
            }

            try {
                nome = jo.getString("nome");
            } catch (JSONException e) {
                e.printStackTrace();
                return;
            }

            try {
                descrizione = jo.getString("descrizione");
            } catch (JSONException e) {
                e.printStackTrace();
                return;
            }

            try {
                genere = jo.getString("genere");
            } catch (JSONException e) {
                e.printStackTrace();
            }

            try {
                macroGenere = jo.getString("macroGenere");
            } catch (JSONException e) {
                e.printStackTrace();
            }

            try {
                linkWeb = jo.getString("linkWeb");
            } catch (JSONException e) {
                if (AppConfig.DEBUG)
                    e.printStackTrace();
            }

            try {
                linkImmagine = jo.getString("linkImmagine");
            } catch (JSONException e) {
                if (AppConfig.DEBUG)
                    e.printStackTrace();
            }

            try {
                // Keeps only the first character, so "ABC" gives 'A'. An empty string keeps ' '.
                semaforo = !jo.getString("semaforo").isEmpty() ? jo.getString("semaforo").charAt(0) : ' ';
            } catch (JSONException e) {
                if (AppConfig.DEBUG)
                    e.printStackTrace();
            }

            try {
                // A missing or non-integer id_puntate leaves 0, with no log.
                idPuntata = jo.getInt("id_puntate");
            } catch (JSONException e) {
                idPuntata = 0;
            }

            try {
                numPuntate = jo.getInt("nPuntate");
            } catch (JSONException e) {
                if (AppConfig.DEBUG)
                    e.printStackTrace();
            }

            try {
                linkMymovies = jo.getString("linkMymovies");
            } catch (JSONException e) {
                if (AppConfig.DEBUG)
                    e.printStackTrace();
            }

            try {
                // The rating arrives as a string, so "7.5" gives 7.5f. A missing or unparsable
                // value keeps 0.0f.
                valutazioneMedia = Float.parseFloat(jo.getString("rating"));
            } catch (JSONException | NumberFormatException e) {
                if (AppConfig.DEBUG)
                    e.printStackTrace();
            }

            // Stored in the shared static field, so getProgram returns it to every instance.
            programma = new ProgrammaTV();
            programma.setIdCanale(idEmittente);
            programma.setNome(nome);
            // Each date and time pair goes through DateTimeParser. Its getDate and getTime results
            // replace the raw server strings for start and, below, for end.
            DateTimeParser idt = new DateTimeParser(datainizio, orainizio);
            datainizio = idt.getDate();
            orainizio = idt.getTime();
            programma.setDataInizio(datainizio);
            programma.setOraInizio(orainizio);
            DateTimeParser fdt = new DateTimeParser(datafine, orafine);
            datafine = fdt.getDate();
            orafine = fdt.getTime();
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
        }
    }

    /**
     * key is appended unencoded, so it must already be URL-safe. For example, key abc gives
     * PROGRAM_URL?k=abc&z=no&nazione=no.
     */
    public void fetchByKey(String key) {
        String url = AppConfig.PROGRAM_URL
                + "?k=" + key +
                "&z=no";
        url += "&nazione=no";

        sendRequest(url);
    }

    /**
     * Holds one listener. A new call replaces the previous one, and null stops notifications.
     */
    public void setListener(DetailListener l) {
        listener = l;
    }

    /**
     * onLoaded carries no data. The loaded program comes from getProgram.
     */
    public interface DetailListener {
        void onLoaded();
    }
}
