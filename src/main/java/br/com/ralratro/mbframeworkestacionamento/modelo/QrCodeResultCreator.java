/*
 * Parcelable.Creator used as QrCodeResult.CREATOR; it rebuilds instances through the Parcel
 * constructor and allocates typed arrays of the requested size.
 */
package br.com.ralratro.mbframeworkestacionamento.modelo;

import android.os.Parcel;
import android.os.Parcelable;

public final class QrCodeResultCreator
  implements Parcelable.Creator
{
  @Override
  public final Object createFromParcel(Parcel parcel)
  {
    return new QrCodeResult(parcel);
  }

  @Override
  public final Object[] newArray(int size)
  {
    return new QrCodeResult[size];
  }
}
