/*
 * Parcelable.Creator that rebuilds MBCupomEstacionamentoWPS objects through their Parcel
 * constructor and allocates MBCupomEstacionamentoWPS arrays of the requested size when Android
 * unparcels them.
 */
package br.com.ralratro.mbframeworkestacionamento.modelo;

import android.os.Parcel;
import android.os.Parcelable;

public final class CupomEstacionamentoWPSCreator
  implements Parcelable.Creator
{
  @Override
  public final Object createFromParcel(Parcel parcel)
  {
    return new MBCupomEstacionamentoWPS(parcel);
  }

  @Override
  public final Object[] newArray(int size)
  {
    return new MBCupomEstacionamentoWPS[size];
  }
}
