/*
 * One channel, filled by the constructor and afterwards only read, since no setters exist. It
 * travels between components as a Parcelable, alone or inside ListaCanali, and the parcel
 * constructor reads fields in exactly the order writeToParcel writes them.
 */
package com.dalleren.guidatv.entities;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One channel of the channel list. Each value is one field; the other names the screens and
 * loaders use hand on to it. LCN values are 9999 when the channel has none.
 */
public class Canale implements Parcelable {

    private int id;
    private String name;
    private String gruppo;
    private int lcn;
    private int alternateLcn;
    private String color;
    private boolean nascosto;
    private String liveUrl;

    /**
     * The argument order is also the parcel order: id, name, gruppo, lcn, alternateLcn, color,
     * nascosto, liveUrl.
     */
    public Canale(int id, String name, String gruppo, int lcn, int alternateLcn, String color, boolean nascosto, String liveUrl) {
        this.id = id;
        this.name = name;
        this.gruppo = gruppo;
        this.lcn = lcn;
        this.alternateLcn = alternateLcn;
        this.color = color;
        this.nascosto = nascosto;
        this.liveUrl = liveUrl;
    }

    public int getId() { return id; }

    /**
     * getName and getNome, like each later pair of getters, return the same field, so callers
     * using either name see identical values.
     */
    public String getName() { return name; }
    public String getNome() { return name; }

    public String getGruppo() { return gruppo; }

    public int getLcn() { return lcn; }
    public int getNumber() { return lcn; }

    public int getAlternateLcn() { return alternateLcn; }
    public int getSecondaryNumber() { return alternateLcn; }

    public String getColor() { return color; }
    public String getColore() { return color; }

    public boolean isNascosto() { return nascosto; }
    public boolean isHidden() { return nascosto; }

    public String getLiveUrl() { return liveUrl; }
    public String getDirectUrl() { return liveUrl; }

    protected Canale(Parcel in) {
        // Java evaluates arguments left to right, so the reads happen in the order the fields were
        // written; nascosto comes back true for any non-zero int.
        this(in.readInt(), in.readString(), in.readString(), in.readInt(), in.readInt(), in.readString(), in.readInt() != 0, in.readString());
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(id);
        dest.writeString(name);
        dest.writeString(gruppo);
        dest.writeInt(lcn);
        dest.writeInt(alternateLcn);
        dest.writeString(color);
        // The boolean goes out as 1 or 0 because it is written with writeInt.
        dest.writeInt(nascosto ? 1 : 0);
        dest.writeString(liveUrl);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * CREATOR is what Parcel and ListaCanali.readTypedList use to rebuild a channel.
     */
    public static final Creator<Canale> CREATOR = new Creator<Canale>() {
        @Override
        public Canale createFromParcel(Parcel in) {
            return new Canale(in);
        }

        @Override
        public Canale[] newArray(int size) {
            return new Canale[size];
        }
    };
}
