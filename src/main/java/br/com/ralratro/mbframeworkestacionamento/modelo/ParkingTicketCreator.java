/*
 * Rebuilds ParkingTicket objects through their Parcel constructor and allocates typed arrays;
 * ParkingTicket.CREATOR is an instance of it.
 */
package br.com.ralratro.mbframeworkestacionamento.modelo;

import android.os.Parcel;
import android.os.Parcelable;

public final class ParkingTicketCreator implements Parcelable.Creator {
    @Override
    public final Object createFromParcel(Parcel in) {
        return new ParkingTicket(in);
    }

    @Override
    public final Object[] newArray(int size) {
        return new ParkingTicket[size];
    }
}
