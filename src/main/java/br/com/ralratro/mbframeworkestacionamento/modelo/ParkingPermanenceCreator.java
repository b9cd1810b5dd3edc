/*
 * Rebuilds ParkingPermanence objects through their Parcel constructor and allocates typed arrays;
 * ParkingPermanence.CREATOR is an instance of it.
 */
package br.com.ralratro.mbframeworkestacionamento.modelo;

import android.os.Parcel;
import android.os.Parcelable;

public final class ParkingPermanenceCreator implements Parcelable.Creator {
    @Override
    public final Object createFromParcel(Parcel in) {
        return new ParkingPermanence(in);
    }

    @Override
    public final Object[] newArray(int size) {
        return new ParkingPermanence[size];
    }
}
