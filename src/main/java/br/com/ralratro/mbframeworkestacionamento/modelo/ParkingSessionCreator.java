/*
 * Rebuilds ParkingSession objects through their Parcel constructor and allocates typed arrays;
 * ParkingSession.CREATOR is an instance of it.
 */
package br.com.ralratro.mbframeworkestacionamento.modelo;

import android.os.Parcel;
import android.os.Parcelable;

public final class ParkingSessionCreator implements Parcelable.Creator {
    @Override
    public final Object createFromParcel(Parcel in) {
        return new ParkingSession(in);
    }

    @Override
    public final Object[] newArray(int size) {
        return new ParkingSession[size];
    }
}
