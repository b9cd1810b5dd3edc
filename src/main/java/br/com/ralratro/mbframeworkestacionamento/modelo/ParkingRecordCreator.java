/*
 * Rebuilds ParkingTicket2 objects through their Parcel constructor and allocates ParkingTicket2
 * arrays of the requested size for the Parcelable framework.
 */
package br.com.ralratro.mbframeworkestacionamento.modelo;

import android.os.Parcel;
import android.os.Parcelable;

public final class ParkingRecordCreator implements Parcelable.Creator {
    @Override
    public final Object createFromParcel(Parcel in) {
        return new ParkingTicket2(in);
    }

    @Override
    public final Object[] newArray(int size) {
        return new ParkingTicket2[size];
    }
}
