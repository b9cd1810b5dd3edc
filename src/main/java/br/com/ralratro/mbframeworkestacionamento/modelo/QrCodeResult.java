/*
 * Carries the outcome of a QR code check: the code, an error text and a validity flag, read from
 * the JSON keys erro, qrcode and valida or passed between components as a Parcel.
 */
package br.com.ralratro.mbframeworkestacionamento.modelo;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

public final class QrCodeResult
  implements Parcelable
{
  public String erro;
  public String qrCode;
  public boolean valida;

  public static final Parcelable.Creator<QrCodeResult> CREATOR = new QrCodeResultCreator();

  public QrCodeResult()
  {
  }

  public QrCodeResult(JSONObject json)
    throws JSONException
  {
    // An absent or JSON null string becomes empty, and a missing valida becomes false.
    if (!json.isNull("erro")) {
      setErro(json.getString("erro"));
    } else {
      setErro("");
    }
    if (!json.isNull("qrcode")) {
      setQrCode(json.getString("qrcode"));
    } else {
      setQrCode("");
    }
    if (!json.isNull("valida")) {
      setValida(json.getBoolean("valida"));
      // Returns early, so the false default below applies only when valida is absent.
      return;
    }
    setValida(false);
  }

  public QrCodeResult(Parcel parcel)
  {
    // Reads in the order writeToParcel writes: qrCode, erro, then valida as a byte, where any
    // nonzero byte is true.
    this.qrCode = parcel.readString();
    this.erro = parcel.readString();
    this.valida = parcel.readByte() != 0;
  }

  public final void setErro(String erro)
  {
    this.erro = erro;
  }

  public final void setQrCode(String qrCode)
  {
    this.qrCode = qrCode;
  }

  public final void setValida(boolean valida)
  {
    this.valida = valida;
  }

  @Override
  public final int describeContents()
  {
    return 0;
  }

  @Override
  public final void writeToParcel(Parcel parcel, int flags)
  {
    parcel.writeString(this.qrCode);
    parcel.writeString(this.erro);
    parcel.writeByte((byte) (this.valida ? 1 : 0));
  }
}
