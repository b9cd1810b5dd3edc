/*
 * Parcelable.Creator that rebuilds ParkingPayment objects through their Parcel constructor and
 * allocates ParkingPayment arrays of the requested size.
 */
package br.com.ralratro.mbframeworkestacionamento.modelo;

import android.os.Parcel;
import android.os.Parcelable;

public final class PagamentoParcelCreator
  implements Parcelable.Creator
{
  @Override
  public final Object createFromParcel(Parcel parcel)
  {
    return new ParkingPayment(parcel);
  }

  @Override
  public final Object[] newArray(int size)
  {
    return new ParkingPayment[size];
  }
}
