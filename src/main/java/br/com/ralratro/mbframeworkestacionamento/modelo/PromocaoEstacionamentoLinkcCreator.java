/*
 * Parcelable.Creator that rebuilds PromocaoEstacionamentoLinkc objects through their Parcel
 * constructor and allocates PromocaoEstacionamentoLinkc arrays of the requested size.
 */
package br.com.ralratro.mbframeworkestacionamento.modelo;

import android.os.Parcel;
import android.os.Parcelable;

public final class PromocaoEstacionamentoLinkcCreator
  implements Parcelable.Creator
{
  @Override
  public final Object createFromParcel(Parcel parcel)
  {
    return new PromocaoEstacionamentoLinkc(parcel);
  }

  @Override
  public final Object[] newArray(int size)
  {
    return new PromocaoEstacionamentoLinkc[size];
  }
}
