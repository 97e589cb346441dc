/*
 * Works like ListaCanali, but for programmes: the list writes its elements with writeTypedList,
 * and CREATOR rebuilds them with ProgrammaTV.CREATOR in the same order.
 */
package com.dalleren.guidatv.entities;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

/** A list of programmes (one day, one group, search results); a Parcelable list for Bundles and Intents. */
public class ListaProgrammiTV extends ArrayList<ProgrammaTV> implements Parcelable {

    public ListaProgrammiTV() {
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Each programme goes through ProgrammaTV.writeToParcel, so a change to its field order
        // affects these lists as well.
        dest.writeTypedList(this);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<ListaProgrammiTV> CREATOR = new Creator<ListaProgrammiTV>() {
        @Override
        public ListaProgrammiTV createFromParcel(Parcel in) {
            ListaProgrammiTV list = new ListaProgrammiTV();
            // An empty written list comes back as an empty list, not null.
            in.readTypedList(list, ProgrammaTV.CREATOR);
            return list;
        }

        @Override
        public ListaProgrammiTV[] newArray(int size) {
            return new ListaProgrammiTV[size];
        }
    };
}
