/*
 * Holds one programme's data. Most fields are reached through several getter and setter names, so
 * data from any loader ends up in the same field; a few setters discard their value. A programme's
 * identity is derived from channel id, start date and start time through getKey and getId, not
 * stored. It moves between components as a Parcelable, with the parcel constructor reading fields
 * in the order writeToParcel writes them, and is saved through Java serialization.
 */
package com.dalleren.guidatv.entities;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;

/**
 * One TV programme of the schedule. The loaders and screens reach the same value under Italian and
 * English names; each value is one field and the other names hand on to it. Parcelable for Bundles
 * and Intents, Serializable for the reminders file.
 */
public class ProgrammaTV implements Parcelable, Serializable {

    /**
     * Kept fixed so saved programmes read back while the class stays compatible; changing it makes
     * earlier serialized programmes fail to deserialize with an InvalidClassException.
     */
    private static final long serialVersionUID = 1L;

    private int idCanale;
    private String nome;
    private String data;
    private String ora;
    private String dataFine;
    private String oraFine;
    private String descrizione;
    private String genere;
    private String macroGenere;
    private String linkWeb;
    private String linkImmagine;
    /**
     * Starts as a space, not the zero char, so an unset value reads as a space through
     * getAgeRating and getColorCode.
     */
    private char semaforo = ' ';
    private int idPuntate;
    private int nPuntate;
    private String linkMymovies;
    private float rating;
    private String stagione;
    private String episodio;
    private int anno;
    private String nazione;
    private String regista;
    private String cast;
    private String linkTrailer;
    private String linkLocandina;
    /**
     * Starts at -1 and keeps that value unless setImdbRating is called, so getVote returns -1 for
     * programmes whose loader gave none.
     */
    private float imdbRating = -1f;
    private String imdbKey;
    /**
     * A boxed Integer so it can be null; the parcel carries it with writeValue and readValue for
     * that reason.
     */
    private Integer ordinePreferito;

    /**
     * Fields keep their Java defaults, except semaforo and imdbRating, until loaders fill them
     * through the setters.
     */
    public ProgrammaTV() {
    }

    /**
     * Derived from the key, so one programme has the same id whichever list it came from (it is the
     * reminder's request code); the server's programme id, which only one loader reads, is not kept.
     */
    public int getId() { return getKey().hashCode(); }
    public void setIdProgramma(int id) { }

    /** Channel id, start date and start time, e.g. "5_202612152115"; the server derives the same. */
    public String getKey() {
        // String.valueOf turns a null date or time into the text "null" instead of throwing:
        // channel 5 with no date and time "21:15" gives "5_null2115". Only dashes and colons are
        // removed, so the key follows the exact text the loaders set.
        return idCanale + "_" + String.valueOf(data).replace("-", "") + String.valueOf(ora).replace(":", "");
    }

    /**
     * Every alias here writes idCanale, which feeds getKey and getId, so changing the channel
     * changes the programme's id.
     */
    public int getIdCanale() { return idCanale; }
    public int getChannelId() { return idCanale; }
    public void setIdCanale(int id) { idCanale = id; }
    public void setChannelId(int id) { idCanale = id; }

    /**
     * Five names share nome, which is also the share subject and the first part of the shared
     * text.
     */
    public String getNome() { return nome; }
    public String getTitle() { return nome; }
    public String getTitolo() { return nome; }
    public void setNome(String s) { nome = s; }
    public void setTitle(String s) { nome = s; }

    /**
     * The start date has seven names; it is part of the key, so setting it through any of them
     * changes getId.
     */
    public String getData() { return data; }
    public String getDataInizio() { return data; }
    public String getStartDate() { return data; }
    public String getDate() { return data; }
    public void setData(String s) { data = s; }
    public void setDataInizio(String s) { data = s; }
    public void setStartDate(String s) { data = s; }

    /**
     * The start time likewise has six names and is part of the key.
     */
    public String getOra() { return ora; }
    public String getOraInizio() { return ora; }
    public String getStartTime() { return ora; }
    public void setOra(String s) { ora = s; }
    public void setOraInizio(String s) { ora = s; }
    public void setStartTime(String s) { ora = s; }

    /**
     * The end date and time are not part of the key.
     */
    public String getDataFine() { return dataFine; }
    public String getEndDate() { return dataFine; }
    public void setDataFine(String s) { dataFine = s; }
    public void setEndDate(String s) { dataFine = s; }

    public String getOraFine() { return oraFine; }
    public String getEndTime() { return oraFine; }
    public void setOraFine(String s) { oraFine = s; }
    public void setEndTime(String s) { oraFine = s; }

    public String getDescrizione() { return descrizione; }
    public String getDescription() { return descrizione; }
    public void setDescrizione(String s) { descrizione = s; }
    public void setDescription(String s) { descrizione = s; }

    public String getGenre() { return genere; }
    public String getGenere() { return genere; }
    public void setGenere(String s) { genere = s; }
    public void setGenre(String s) { genere = s; }

    /**
     * macroGenere is read under four getter names and written under two.
     */
    public String getSubGenre() { return macroGenere; }
    public String getSubgenre() { return macroGenere; }
    public String getSottogenere() { return macroGenere; }
    public String getGenreDetail() { return macroGenere; }
    public void setMacroGenere(String s) { macroGenere = s; }
    public void setMacroGenre(String s) { macroGenere = s; }

    public String getLink() { return linkWeb; }
    public String getLinkWeb() { return linkWeb; }
    public void setLinkWeb(String s) { linkWeb = s; }
    public void setWebLink(String s) { linkWeb = s; }

    public String getImageUrl() { return linkImmagine; }
    public String getLinkImmagine() { return linkImmagine; }
    public void setLinkImmagine(String s) { linkImmagine = s; }
    public void setImageLink(String s) { linkImmagine = s; }

    /**
     * Both getters and both setters act on semaforo, which the parcel writes as an int.
     */
    public char getAgeRating() { return semaforo; }
    public char getColorCode() { return semaforo; }
    public void setSemaforo(char c) { semaforo = c; }
    public void setTrafficLight(char c) { semaforo = c; }

    /**
     * idPuntate and nPuntate each accept more than one setter name but have a single getter.
     */
    public int getPuntateId() { return idPuntate; }
    public void setIdPuntata(int n) { idPuntate = n; }
    public void setIdPuntate(int n) { idPuntate = n; }

    public int getPuntateCount() { return nPuntate; }
    public void setNumPuntate(int n) { nPuntate = n; }
    public void setNPuntate(int n) { nPuntate = n; }
    public void setNumeroPuntate(int n) { nPuntate = n; }

    public String getMyMoviesUrl() { return linkMymovies; }
    public String getLinkMymovies() { return linkMymovies; }
    public void setLinkMymovies(String s) { linkMymovies = s; }
    public void setMymoviesLink(String s) { linkMymovies = s; }

    /**
     * rating is separate from imdbRating; getRating returns this one.
     */
    public float getRating() { return rating; }
    public void setRating(float f) { rating = f; }
    public void setValutazioneMedia(float f) { rating = f; }

    public String getSeason() { return stagione; }
    public void setStagione(String s) { stagione = s; }
    public void setSeason(String s) { stagione = s; }

    public String getEpisode() { return episodio; }
    public void setPuntata(String s) { episodio = s; }
    public void setEpisodio(String s) { episodio = s; }
    public void setEpisode(String s) { episodio = s; }

    public int getYear() { return anno; }
    public void setAnno(int n) { anno = n; }
    public void setYear(int n) { anno = n; }

    public String getNation() { return nazione; }
    public void setNazione(String s) { nazione = s; }
    public void setCountry(String s) { nazione = s; }

    public String getDirector() { return regista; }
    public void setRegista(String s) { regista = s; }
    public void setDirector(String s) { regista = s; }

    public String getCast() { return cast; }
    public void setCast(String s) { cast = s; }

    public String getLinkTrailer() { return linkTrailer; }
    public void setLinkTrailer(String s) { linkTrailer = s; }
    public void setTrailerLink(String s) { linkTrailer = s; }

    public String getLinkLocandina() { return linkLocandina; }
    public void setLinkLocandina(String s) { linkLocandina = s; }
    public void setPosterLink(String s) { linkLocandina = s; }

    /**
     * getVote reads imdbRating, not the rating field behind getRating.
     */
    public float getVote() { return imdbRating; }
    public void setImdbRating(float f) { imdbRating = f; }

    public String getImdbKey() { return imdbKey; }
    public void setImdbKey(String s) { imdbKey = s; }

    public Integer getOrdinePreferito() { return ordinePreferito; }
    public void setOrdinePreferito(Integer n) { ordinePreferito = n; }

    /** The channel name is always read from the channel list, so this copy is not kept. */
    public void setNomeCanale(String s) { }

    /**
     * Reads every field in the order writeToParcel writes it. Adding, removing or moving a field
     * on one side only would shift every later value, so both sides must change together.
     */
    protected ProgrammaTV(Parcel in) {
        idCanale = in.readInt();
        nome = in.readString();
        data = in.readString();
        ora = in.readString();
        dataFine = in.readString();
        oraFine = in.readString();
        descrizione = in.readString();
        genere = in.readString();
        macroGenere = in.readString();
        linkWeb = in.readString();
        linkImmagine = in.readString();
        // semaforo was written as an int and is narrowed back to a char.
        semaforo = (char) in.readInt();
        idPuntate = in.readInt();
        nPuntate = in.readInt();
        linkMymovies = in.readString();
        rating = in.readFloat();
        stagione = in.readString();
        episodio = in.readString();
        anno = in.readInt();
        nazione = in.readString();
        regista = in.readString();
        cast = in.readString();
        linkTrailer = in.readString();
        linkLocandina = in.readString();
        imdbRating = in.readFloat();
        imdbKey = in.readString();
        // readValue returns null when writeValue wrote null; the class loader argument lets it
        // build the Integer.
        ordinePreferito = (Integer) in.readValue(Integer.class.getClassLoader());
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(idCanale);
        dest.writeString(nome);
        dest.writeString(data);
        dest.writeString(ora);
        dest.writeString(dataFine);
        dest.writeString(oraFine);
        dest.writeString(descrizione);
        dest.writeString(genere);
        dest.writeString(macroGenere);
        dest.writeString(linkWeb);
        dest.writeString(linkImmagine);
        dest.writeInt(semaforo);
        dest.writeInt(idPuntate);
        dest.writeInt(nPuntate);
        dest.writeString(linkMymovies);
        dest.writeFloat(rating);
        dest.writeString(stagione);
        dest.writeString(episodio);
        dest.writeInt(anno);
        dest.writeString(nazione);
        dest.writeString(regista);
        dest.writeString(cast);
        dest.writeString(linkTrailer);
        dest.writeString(linkLocandina);
        dest.writeFloat(imdbRating);
        dest.writeString(imdbKey);
        dest.writeValue(ordinePreferito);
    }

    @Override
    public int describeContents() {
        // Returns 0 because the parcel holds no file descriptors.
        return 0;
    }

    /**
     * CREATOR is the entry point Parcel and ListaProgrammiTV.readTypedList use to rebuild a
     * programme.
     */
    public static final Creator<ProgrammaTV> CREATOR = new Creator<ProgrammaTV>() {
        @Override
        public ProgrammaTV createFromParcel(Parcel in) {
            return new ProgrammaTV(in);
        }

        @Override
        public ProgrammaTV[] newArray(int size) {
            return new ProgrammaTV[size];
        }
    };
}
