/*
 * Rebuilds PaymentOrder objects from a Parcel by delegating to its Parcel constructor, and makes
 * typed arrays for Android's Parcelable machinery.
 */
package br.com.ralratro.mbframeworkestacionamento.modelo;

import android.os.Parcel;
import android.os.Parcelable;

public final class PaymentOrderCreator implements Parcelable.Creator {

	public PaymentOrderCreator() {
		super();
	}

	@Override
	public Object createFromParcel(Parcel in) {
		return new PaymentOrder(in);
	}

	@Override
	public Object[] newArray(int size) {
		return new PaymentOrder[size];
	}

}
