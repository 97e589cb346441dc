/*
 * Writes its channels with writeTypedList, each through Canale.writeToParcel. CREATOR reads them
 * back with Canale.CREATOR into a fresh list, and an empty list comes back empty.
 */
package com.dalleren.guidatv.entities;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

/** The channels of one group; a Parcelable list so it can travel in a Bundle. */
public class ListaCanali extends ArrayList<Canale> implements Parcelable {

    public ListaCanali() {
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeTypedList(this);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<ListaCanali> CREATOR = new Creator<ListaCanali>() {
        @Override
        public ListaCanali createFromParcel(Parcel in) {
            ListaCanali list = new ListaCanali();
            // readTypedList fills the new list in the written order, so the channel order is
            // preserved.
            in.readTypedList(list, Canale.CREATOR);
            return list;
        }

        @Override
        public ListaCanali[] newArray(int size) {
            return new ListaCanali[size];
        }
    };
}
