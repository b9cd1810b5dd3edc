/*
 * Holds a validation result built from JSON: error text, QR code, validity flag and an amount
 * converted from cents. It is Serializable rather than Parcelable, and equality covers the QR
 * code, the flag and the amount but not the error text.
 */
package br.com.ralratro.mbframeworkestacionamento.modelo;

import java.io.Serializable;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public final class ResultadoValidacao
  implements Serializable
{
  public String erro;
  public String qrCode;
  public boolean valida;
  public double valor;

  public ResultadoValidacao()
  {
  }

  public ResultadoValidacao(JSONObject json)
    throws JSONException
  {
    if (!json.isNull("erro")) {
      this.erro = json.getString("erro");
    } else {
      this.erro = "";
    }
    // The key here is camel-case qrCode, unlike the lowercase qrcode read by QrCodeResult; absent
    // or null keys give empty strings, false or a zero amount.
    if (!json.isNull("qrCode")) {
      this.qrCode = json.getString("qrCode");
    } else {
      this.qrCode = "";
    }
    if (!json.isNull("valida")) {
      this.valida = json.getBoolean("valida");
    } else {
      this.valida = false;
    }
    if (!json.isNull("valor")) {
      setValor(json.getInt("valor"));
    } else {
      setValor(0);
    }
    // The values of "data" and "cnpj" are read but not kept
    if (!json.isNull("data")) {
      toDate(json.getLong("data"));
    } else {
      toDate(0L);
    }
    if (!json.isNull("cnpj"))
      json.getString("cnpj");
  }

  public static void toDate(long milliseconds)
  {
    if (milliseconds != 0L)
      new Date(milliseconds);
  }

  @Override
  public final boolean equals(Object object)
  {
    if (this == object)
      return true;
    if (object == null)
      return false;
    if (ResultadoValidacao.class != object.getClass())
      return false;
    ResultadoValidacao other = (ResultadoValidacao)object;
    // qrCode may be null on both sides and still compare equal; the amount is compared with ==.
    return (this.qrCode == null ? other.qrCode == null : this.qrCode.equals(other.qrCode)) && (this.valida == other.valida) && (this.valor == other.valor);
  }

  @Override
  public final int hashCode()
  {
    // -0.0 is mapped to 0.0 before hashing because == treats them as equal in equals, so equal
    // objects keep equal hashes.
    long bits = Double.doubleToLongBits(this.valor == 0.0 ? 0.0 : this.valor);
    int result = this.qrCode == null ? 0 : this.qrCode.hashCode();
    result = 31 * result + (this.valida ? 1 : 0);
    return 31 * result + (int)(bits ^ (bits >>> 32));
  }

  public final void setValor(int centavos)
  {
    // Divides in float and then widens to double: 1250 cents gives 12.5.
    this.valor = (centavos / 100.0F);
  }
}
