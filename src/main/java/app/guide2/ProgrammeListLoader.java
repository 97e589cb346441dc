/*
 * Fetches one channel's schedule for one day with Volley, decodes the response text, and parses
 * its JSON array into a static ListaProgrammiTV that getProgrammeList returns. Set the callback
 * with setListener before calling load. load creates a progress dialog, requestProgrammes queues
 * the GET, and both response paths dismiss the dialog, record the error state and call onComplete.
 * Because the list is static, every instance shares it: a parsed response replaces it, a network
 * error sets it to null, and whichever request finishes last decides its contents.
 */
package app.guide2;

import android.app.ProgressDialog;
import android.content.Context;
import android.util.Log;

import androidx.fragment.app.Fragment;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.VolleyLog;
import com.dalleren.guidatv.AppController;
import com.dalleren.guidatv.entities.ListaProgrammiTV;
import com.dalleren.guidatv.entities.ProgrammaTV;
import com.dalleren.guidatv.no.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import config.AppConfig;
import app.guide.RequestManager;
import util.DateTimeParser;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.DefaultRetryPolicy;

/**
 * Loads and manages the programme list from the network.
 */
public class ProgrammeListLoader {

    /**
     * Callback interface for asynchronous programme loading results.
     */
    public interface Callback {
        void onComplete();
    }

    private String tag = ProgrammeListLoader.class.getSimpleName();
    /**
     * Static, so the parsed result lives beyond this loader and is read through getProgrammeList.
     */
    private static ListaProgrammiTV programmeList;
    /**
     * Null after a successful parse. Set to the Volley error, or to a synthetic one, when the
     * network call, decoding or JSON parsing fails.
     */
    private VolleyError error;

    private String arrayRequestTag = "jarray_req";
    /**
     * Requests are queued under this tag, so they can be cancelled as a group through the queue.
     */
    private String requestTag = "palinsesto_string_req";

    private Fragment fragment;
    private Context context;
    private Callback listener;
    private ProgressDialog progressDialog;

    public ProgrammeListLoader(Context context) {
        this.context = context;
    }

    public static ListaProgrammiTV getProgrammeList() {
        return programmeList;
    }

    /**
     * A new list replaces the shared one before the loop starts. An entry missing idCanale, ora,
     * oraFine, data, dataFine, nome, descrizione or id_programmi is skipped. Other fields fall
     * back to defaults: null for most strings, "" for linkMymovies, ' ' for semaforo, 0 for
     * numbers and rating, and -1 for imdbRating.
     */
    private static void parseProgrammes(JSONArray data) {
        programmeList = new ListaProgrammiTV();

        final long ms_in = System.nanoTime();
        // One parser is reused for both the start and the end pair, so its results must be read
        // after each parse and before the next one.
        DateTimeParser dateTimeParser = new DateTimeParser();

        for (int i = 0; i < data.length(); i++) {
            JSONObject programmaJSON = null;
            try {
                programmaJSON = data.getJSONObject(i);
                if (programmaJSON == null) continue;
            } catch (JSONException j) {
                if (AppConfig.DEBUG) j.printStackTrace();
                continue;
            }

            int idCanale;
            try {
                idCanale = programmaJSON.getInt("idCanale");
            } catch (JSONException j) {
                if (AppConfig.DEBUG) j.printStackTrace();
                continue;
            }

            String oraInizio;
            try {
                oraInizio = programmaJSON.getString("ora");
            } catch (JSONException j) {
                if (AppConfig.DEBUG) j.printStackTrace();
                continue;
            }

            String oraFine;
            try {
                oraFine = programmaJSON.getString("oraFine");
            } catch (JSONException j) {
                if (AppConfig.DEBUG) j.printStackTrace();
                continue;
            }

            String giorno;
            try {
                giorno = programmaJSON.getString("data");
            } catch (JSONException j) {
                if (AppConfig.DEBUG) j.printStackTrace();
                continue;
            }

            String giornoFine;
            try {
                giornoFine = programmaJSON.getString("dataFine");
            } catch (JSONException j) {
                j.printStackTrace();
                continue;
            }

            String nome;
            try {
                nome = programmaJSON.getString("nome");
            } catch (JSONException j) {
                j.printStackTrace();
                continue;
            }

            String descrizione;
            try {
                descrizione = programmaJSON.getString("descrizione");
            } catch (JSONException j) {
                if (AppConfig.DEBUG) j.printStackTrace();
                continue;
            }

            String genere;
            try {
                genere = programmaJSON.getString("genere");
            } catch (JSONException j) {
                if (AppConfig.DEBUG) j.printStackTrace();
                genere = null;
            }

            String macroGenere;
            try {
                macroGenere = programmaJSON.getString("macroGenere");
            } catch (JSONException j) {
                if (AppConfig.DEBUG) j.printStackTrace();
                macroGenere = null;
            }

            String linkWeb;
            try {
                linkWeb = programmaJSON.getString("linkWeb");
            } catch (JSONException j) {
                if (AppConfig.DEBUG) j.printStackTrace();
                linkWeb = null;
            }

            String linkImmagine;
            try {
                linkImmagine = programmaJSON.getString("linkImmagine");
            } catch (JSONException j) {
                if (AppConfig.DEBUG) j.printStackTrace();
                linkImmagine = null;
            }

            char semaforo;
            try {
                // Only the first character of semaforo is kept, and an empty string becomes a
                // space.
                if (!programmaJSON.getString("semaforo").isEmpty()) {
                    semaforo = programmaJSON.getString("semaforo").charAt(0);
                } else {
                    semaforo = ' ';
                }
            } catch (JSONException j) {
                if (AppConfig.DEBUG) j.printStackTrace();
                semaforo = ' ';
            }

            int idPuntate;
            try {
                // Missing or non-numeric ids give 0, and the entry is kept.
                idPuntate = programmaJSON.getInt("id_puntate");
            } catch (JSONException j) {
                if (AppConfig.DEBUG) j.printStackTrace();
                idPuntate = 0;
            }

            int nPuntate;
            try {
                nPuntate = programmaJSON.getInt("nPuntate");
            } catch (JSONException j) {
                if (AppConfig.DEBUG) j.printStackTrace();
                nPuntate = 0;
            }

            String linkMymovies;
            try {
                linkMymovies = programmaJSON.getString("linkMymovies");
            } catch (JSONException j) {
                if (AppConfig.DEBUG) j.printStackTrace();
                linkMymovies = "";
            }

            // Unlike the other numeric fields, a missing programme id drops the whole entry.
            int idProgramma;
            try {
                idProgramma = programmaJSON.getInt("id_programmi");
            } catch (JSONException j) {
                if (AppConfig.DEBUG) j.printStackTrace();
                continue;
            }

            float rating;
            try {
                // Rating arrives as text and is parsed here; a missing or unreadable field gives 0.
                rating = Float.parseFloat(programmaJSON.getString("rating"));
            } catch (JSONException | NumberFormatException j) {
                if (AppConfig.DEBUG) j.printStackTrace();
                rating = 0;
            }

            String stagione;
            try {
                stagione = programmaJSON.getString("s");
                // Android's JSONObject.getString returns a JSON null as the text "null", so that
                // text is mapped back to a Java null. The check ignores case.
                if (stagione.equalsIgnoreCase("null")) {
                    stagione = null;
                }
            } catch (JSONException j) {
                if (AppConfig.DEBUG) j.printStackTrace();
                stagione = null;
            }

            // Starts as null, so a missing field leaves it null; the catch block does not need to
            // assign it.
            String episodio = null;
            try {
                episodio = programmaJSON.getString("e");
                if (episodio.equalsIgnoreCase("null")) {
                    episodio = null;
                }
            } catch (JSONException j) {
                if (AppConfig.DEBUG) j.printStackTrace();
            }

            int anno;
            try {
                anno = programmaJSON.getInt("anno");
            } catch (JSONException j) {
                if (AppConfig.DEBUG) j.printStackTrace();
                anno = 0;
            }

            String nazione = null;
            try {
                nazione = programmaJSON.getString("nazione");
                if (nazione.equalsIgnoreCase("null")) {
                    nazione = null;
                }
            } catch (JSONException j) {
                if (AppConfig.DEBUG) j.printStackTrace();
            }

            String regista = null;
            try {
                regista = programmaJSON.getString("regista");
                if (regista.equalsIgnoreCase("null")) {
                    regista = null;
                }
            } catch (JSONException j) {
                if (AppConfig.DEBUG) j.printStackTrace();
            }

            String cast = null;
            try {
                cast = programmaJSON.getString("cast");
                if (cast.equalsIgnoreCase("null")) {
                    cast = null;
                }
            } catch (JSONException j) {
                if (AppConfig.DEBUG) j.printStackTrace();
            }

            String linkTrailer = null;
            try {
                linkTrailer = programmaJSON.getString("linktrailer");
                if (linkTrailer.equalsIgnoreCase("null")) {
                    linkTrailer = null;
                }
            } catch (JSONException j) {
                if (AppConfig.DEBUG) j.printStackTrace();
            }

            String linkLocandina = null;
            try {
                linkLocandina = programmaJSON.getString("linkLocandina");
                if (linkLocandina.equalsIgnoreCase("null")) {
                    linkLocandina = null;
                }
            } catch (JSONException j) {
                if (AppConfig.DEBUG) j.printStackTrace();
            }

            float imdbRating;
            try {
                // -1 marks a missing IMDb rating, kept apart from 0, which is the default for the
                // plain rating.
                if (!programmaJSON.getString("imdbRating").equals("null"))
                    imdbRating = Float.parseFloat(programmaJSON.getString("imdbRating"));
                else
                    imdbRating = -1;
            } catch (JSONException j) {
                if (AppConfig.DEBUG) j.printStackTrace();
                imdbRating = -1;
            }

            // Stays null unless the field exists and is not the text "null".
            String imdbKey = null;
            try {
                String imdbKeyString = programmaJSON.getString("imdbKey");
                if (!imdbKeyString.equalsIgnoreCase("null")) {
                    imdbKey = imdbKeyString;
                }
            } catch (JSONException j) {
                if (AppConfig.DEBUG) j.printStackTrace();
            }

            ProgrammaTV programma = new ProgrammaTV();
            programma.setIdCanale(idCanale);
            programma.setNome(nome);

            String date, time;
            // The start pair is read into the programme before the second parse overwrites the
            // parser's result with the end pair.
            dateTimeParser.parse(giorno, oraInizio);
            date = dateTimeParser.getDate();
            time = dateTimeParser.getTime();
            programma.setData(date);
            programma.setOra(time);
            dateTimeParser.parse(giornoFine, oraFine);
            date = dateTimeParser.getDate();
            time = dateTimeParser.getTime();
            programma.setDataFine(date);
            programma.setOraFine(time);
            programma.setDescrizione(descrizione);
            programma.setGenere(genere);
            programma.setMacroGenere(macroGenere);
            programma.setLinkWeb(linkWeb);
            programma.setLinkImmagine(linkImmagine);
            programma.setSemaforo(semaforo);
            programma.setIdPuntate(idPuntate);
            programma.setNPuntate(nPuntate);
            programma.setLinkMymovies(linkMymovies);
            programma.setIdProgramma(idProgramma);
            programma.setRating(rating);
            programma.setStagione(stagione);
            programma.setEpisodio(episodio);
            programma.setAnno(anno);
            programma.setNazione(nazione);
            programma.setRegista(regista);
            programma.setCast(cast);
            programma.setLinkTrailer(linkTrailer);
            programma.setLinkLocandina(linkLocandina);
            programma.setImdbRating(imdbRating);
            programma.setImdbKey(imdbKey);

            // Programmes are added in the order they appear in the response array, with skipped
            // entries left out.
            programmeList.add(programma);
        }

        if (AppConfig.DEBUG) {
            final long ms_fin = System.nanoTime();
            Log.d("PalinsestoRestBiz", Long.toString((ms_fin - ms_in) / 1000000) + " ms");
        }
    }

    /**
     * Builds a GET such as PALINSESTO_URL?canale=5&data=<day>&z=si&nazione=no&reg=, and parses or
     * records the error when it answers.
     */
    private void requestProgrammes(int channelId, String day) {
        showProgress();

        String url = AppConfig.PALINSESTO_URL + "?canale=" + channelId + "&data=" + day
                + "&z=si&nazione=no";
        // getRegion always returns "", so reg is sent empty.
        url = url + "&reg=" + ReminderPrefs.getRegion();
        // The URL is also the cache key. It is final so that the listener can evict a cached body
        // that fails to parse as JSON.
        final String cacheKey = url;

        Request<String> req = new StringRequest(Request.Method.GET, url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        error = null;
                        dismissProgress();
                        // The body is decoded before JSON parsing. A null result becomes an error
                        // and leaves the list unparsed.
                        String responseDecoded = ResponseDecoder.decode(response);

                        if (AppConfig.DEBUG) Log.d(tag, String.valueOf(responseDecoded));

                        JSONArray data = null;
                        try {
                            if (responseDecoded != null)
                                data = new JSONArray(responseDecoded);
                            else
                                error = new VolleyError("Errore dati ricevuti null");
                        } catch (JSONException e) {
                            // The cached copy of this response is removed, so that the next
                            // identical request does not reuse a body that cannot be parsed.
                            RequestManager.getInstance(AppController.getInstance()).getRequestQueue().getCache().remove(cacheKey);
                            error = new VolleyError("Errore decodifica json");
                            if (AppConfig.DEBUG) e.printStackTrace();
                        }

                        // When data is null, programmeList keeps its previous contents even though
                        // error is set, so callers should check getError first.
                        if (data != null)
                            parseProgrammes(data);
                        // Called on success and on decode failure alike; the listener tells them
                        // apart only through getError.
                        if (listener != null)
                            listener.onComplete();
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError ve) {
                        error = ve;
                        if (AppConfig.DEBUG) VolleyLog.d(tag, "Error: " + ve.getMessage());
                        dismissProgress();
                        // A network failure clears the shared list, so getProgrammeList returns
                        // null until a later request succeeds.
                        programmeList = null;
                        if (listener != null)
                            listener.onComplete();
                    }
                });

        // Each attempt waits up to 5000 ms, with 3 retries. A multiplier of 1 doubles the timeout
        // each time: 5000, 10000, 20000, then 40000 ms.
        req.setRetryPolicy(new DefaultRetryPolicy(5000, 3, 1f));
        RequestManager.getInstance(AppController.getInstance()).addToRequestQueue(req, requestTag);
    }

    /**
     * A fresh dialog is built on every call, with fragment taking precedence over context. If
     * neither is set there is no dialog and the request still runs. Cancelling the dialog only
     * hides it; the request carries on and still calls back.
     */
    public void load(int channelId, String day) {
        if (fragment != null) {
            progressDialog = new ProgressDialog(fragment.getActivity());
            progressDialog.setMessage(fragment.getActivity().getString(R.string.caricamento));
            progressDialog.setCancelable(true);
        } else if (context != null) {
            progressDialog = new ProgressDialog(context);
            progressDialog.setMessage(context.getString(R.string.caricamento));
            progressDialog.setCancelable(true);
        }
        requestProgrammes(channelId, day);
    }

    /**
     * Read this inside onComplete to tell a failed load from a successful one.
     */
    public VolleyError getError() {
        return error;
    }

    public void setListener(Callback listener) {
        this.listener = listener;
    }

    public void reset() {}

    /**
     * The isShowing guard keeps show and dismiss from repeating on a dialog that is already in
     * that state.
     */
    private void showProgress() {
        if (progressDialog != null && !progressDialog.isShowing()) {
            progressDialog.show();
        }
    }

    private void dismissProgress() {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }
}
