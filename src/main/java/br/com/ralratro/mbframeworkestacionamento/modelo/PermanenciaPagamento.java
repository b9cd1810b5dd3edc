/*
 * Holds one paid parking stay, built from a server JSON object or rebuilt from a Parcel, with
 * public fields read directly by callers. The Parcel write and read methods must keep the same
 * field order. The JSON path fills the fields and then marks the stay as inactive.
 */
package br.com.ralratro.mbframeworkestacionamento.modelo;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

public final class PermanenciaPagamento
  implements Parcelable
{
  public boolean ativo;
  public String cartaoCreditoToken;
  public String entradaDataHora;
  public String extra;
  public String nfceQrCode;
  public String registroDataHora;
  public String rpsNumero;
  public String tag;
  public String ticket;
  public String validadeDataHora;
  public String valorPago;

  /**
   * Android looks up this static field by name to rebuild instances when unparcelling.
   */
  public static final Parcelable.Creator<PermanenciaPagamento> CREATOR = new PermanenciaPagamentoCreator();

  public PermanenciaPagamento()
  {
  }

  public PermanenciaPagamento(Parcel parcel)
  {
    readFromParcel(parcel);
  }

  public PermanenciaPagamento(JSONObject json)
    throws JSONException
  {
    loadFromJson(json);
    // Set after loadFromJson, which never touches ativo, so a stay built from JSON always starts
    // inactive.
    this.ativo = false;
  }

  public final void readFromParcel(Parcel parcel)
  {
    // Written as 1 or 0, so any positive int reads back as true.
    this.ativo = parcel.readInt() > 0;
    this.ticket = parcel.readString();
    this.entradaDataHora = parcel.readString();
    this.validadeDataHora = parcel.readString();
    this.registroDataHora = parcel.readString();
    this.valorPago = parcel.readString();
    this.rpsNumero = parcel.readString();
    this.nfceQrCode = parcel.readString();
    this.tag = parcel.readString();
    this.cartaoCreditoToken = parcel.readString();
    this.extra = parcel.readString();
  }

  @Override
  public final int describeContents()
  {
    return 0;
  }

  public final void loadFromJson(JSONObject json)
    throws JSONException
  {
    // The data may come wrapped in a "permanencia_pagamento" object
    if (!json.isNull("permanencia_pagamento"))
      json = json.getJSONObject("permanencia_pagamento");
    // getString throws JSONException when a key is absent, so ticket, the three timestamps,
    // valor_pago and tag are required.
    this.ticket = json.getString("ticket");
    this.entradaDataHora = json.getString("entrada_datahora");
    this.validadeDataHora = json.getString("validade_datahora");
    this.registroDataHora = json.getString("registro_datahora");
    this.valorPago = json.getString("valor_pago");
    // The invoice QR code, card token and RPS number are optional and become empty strings when
    // absent or JSON null.
    if (!json.isNull("nfce_qrcode")) {
      this.nfceQrCode = json.getString("nfce_qrcode");
    } else {
      this.nfceQrCode = "";
    }
    if (!json.isNull("cartao_credito_token")) {
      this.cartaoCreditoToken = json.getString("cartao_credito_token");
    } else {
      this.cartaoCreditoToken = "";
    }
    if (!json.isNull("rps_numero")) {
      this.rpsNumero = json.getString("rps_numero");
    } else {
      this.rpsNumero = "";
    }
    this.tag = json.getString("tag");
    // extra has no JSON key and is always reset to empty here.
    this.extra = "";
  }

  @Override
  public final void writeToParcel(Parcel parcel, int flags)
  {
    // The order must match readFromParcel field for field, or every later value is read into the
    // wrong field.
    parcel.writeInt(this.ativo ? 1 : 0);
    parcel.writeString(this.ticket);
    parcel.writeString(this.entradaDataHora);
    parcel.writeString(this.validadeDataHora);
    parcel.writeString(this.registroDataHora);
    parcel.writeString(this.valorPago);
    parcel.writeString(this.rpsNumero);
    parcel.writeString(this.nfceQrCode);
    parcel.writeString(this.tag);
    parcel.writeString(this.cartaoCreditoToken);
    parcel.writeString(this.extra);
  }
}
