package br.com.ralratro.mbframeworkestacionamento.barcode;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A code read by BarcodeActivity, handed back under the extra "Barcode": the text shown for it,
 * its ML Kit format constant and its raw text.
 */
public final class BarcodeResult implements Parcelable {
    public static final Parcelable.Creator CREATOR = new BarcodeParcelCreator();

    public final String valor;
    public final int formato;
    public final String valorBruto;

    public BarcodeResult(String valor, int formato, String valorBruto) {
        this.valor = valor;
        this.formato = formato;
        this.valorBruto = valorBruto;
    }

    public BarcodeResult(Parcel parcel) {
        this(parcel.readString(), parcel.readInt(), parcel.readString());
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        parcel.writeString(valor);
        parcel.writeInt(formato);
        parcel.writeString(valorBruto);
    }
}
