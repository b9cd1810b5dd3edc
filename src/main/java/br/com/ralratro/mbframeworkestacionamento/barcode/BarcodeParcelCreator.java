/*
 * Rebuilds BarcodeResult objects from a Parcel and allocates BarcodeResult arrays, acting as the
 * Parcelable creator for that type.
 */
package br.com.ralratro.mbframeworkestacionamento.barcode;

import android.os.Parcel;
import android.os.Parcelable;

public final class BarcodeParcelCreator implements Parcelable.Creator {
    @Override
    public final Object createFromParcel(Parcel parcel) {
        return new BarcodeResult(parcel);
    }

    @Override
    public final Object[] newArray(int size) {
        return new BarcodeResult[size];
    }
}
