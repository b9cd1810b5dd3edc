/*
 * Holds one parking payment record that is filled from a server JSON response or from an Android
 * Parcel, and written back to a Parcel. fromJson flattens a nested response into flat public
 * fields: a validation session containing a parking lot, and a transaction containing a payment
 * form and a receipt. It replaces every missing or null value with an empty string or 0.
 * fromJsonPayment reads a flatter payment shape and overwrites only four fields, leaving the rest
 * as they were. readFromParcel and writeToParcel must keep the same field order and types, because
 * a Parcel is read back purely by position.
 */
package br.com.ralratro.mbframeworkestacionamento.modelo;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

public final class ParkingPayment implements Parcelable {
    /**
     * Android looks up this static field by name when it rebuilds a ParkingPayment from a Parcel,
     * so it must stay public, static and named CREATOR.
     */
    public static final Parcelable.Creator<ParkingPayment> CREATOR = new PagamentoParcelCreator();
    public String authorizationCode;
    /**
     * Amount in integer cents; fromJsonPayment may instead derive it from a decimal string, so
     * "12.5" becomes 1250.
     */
    public int amountPaidCents;
    public String entryDateTime;
    public String garageAddress;
    public String garageCnpj;
    public String garageName;
    public String integrationId;
    public String mediaId;
    public String municipalRegistration;
    public int paymentType;
    public String paymentDate;
    public String receiptNumber;
    public String receiptSeries;
    public String transactionDate;
    public String validationDateTime;
    public int validationStatus;

    /**
     * Leaves every String field null and every int 0 until fromJson, fromJsonPayment or
     * readFromParcel fills them.
     */
    public ParkingPayment() {
    }

    public ParkingPayment(Parcel in) {
        readFromParcel(in);
    }

    /**
     * Reads values in exactly the order writeToParcel writes them: two strings, an int, ten
     * strings, an int, a string, an int. Adding or moving a field on one side without the other
     * shifts every later value.
     */
    public final void readFromParcel(Parcel in) {
        this.mediaId = in.readString();
        this.integrationId = in.readString();
        this.validationStatus = in.readInt();
        this.validationDateTime = in.readString();
        this.transactionDate = in.readString();
        this.entryDateTime = in.readString();
        this.garageName = in.readString();
        this.garageAddress = in.readString();
        this.municipalRegistration = in.readString();
        this.garageCnpj = in.readString();
        this.receiptNumber = in.readString();
        this.receiptSeries = in.readString();
        this.paymentDate = in.readString();
        this.amountPaidCents = in.readInt();
        this.authorizationCode = in.readString();
        this.paymentType = in.readInt();
    }

    @Override
    public int describeContents() {
        // No file descriptors are written into the Parcel, so no content flags are reported.
        return 0;
    }

    /**
     * paymentType is not read by fromJson, so after this constructor it keeps its default of 0.
     */
    public ParkingPayment(JSONObject json) throws JSONException {
        fromJson(json);
    }

    public final void fromJson(JSONObject json) throws JSONException {
        if (!json.isNull("dataPagamento")) {
            this.paymentDate = json.getString("dataPagamento");
        } else {
            this.paymentDate = "";
        }
        if (!json.isNull("identificacaoIntegracao")) {
            this.integrationId = json.getString("identificacaoIntegracao");
        } else {
            this.integrationId = "";
        }
        if (!json.isNull("statusPedidoValidacao")) {
            this.validationStatus = json.getInt("statusPedidoValidacao");
        } else {
            this.validationStatus = 0;
        }
        // A missing or null nested object is replaced by an empty JSONObject, so every isNull
        // check on it below is true and its fields fall back to "" or 0 instead of throwing.
        JSONObject sessaoValidacao = new JSONObject();
        if (!json.isNull("sessaoValidacao")) {
            sessaoValidacao = json.getJSONObject("sessaoValidacao");
        }
        if (!sessaoValidacao.isNull("identificacaoMidia")) {
            this.mediaId = sessaoValidacao.getString("identificacaoMidia");
        } else {
            this.mediaId = "";
        }
        if (!sessaoValidacao.isNull("dataHoraAValidar")) {
            this.validationDateTime = sessaoValidacao.getString("dataHoraAValidar");
        } else {
            this.validationDateTime = "";
        }
        if (!sessaoValidacao.isNull("dataHoraEntrada")) {
            this.entryDateTime = sessaoValidacao.getString("dataHoraEntrada");
        } else {
            this.entryDateTime = "";
        }
        // The parking lot object sits inside the validation session; if the session itself was
        // absent, this lookup runs on the empty object and also yields empty defaults.
        JSONObject estacionamento = new JSONObject();
        if (!sessaoValidacao.isNull("estacionamento")) {
            estacionamento = sessaoValidacao.getJSONObject("estacionamento");
        }
        if (!estacionamento.isNull("endereco")) {
            this.garageAddress = estacionamento.getString("endereco");
        } else {
            this.garageAddress = "";
        }
        if (!estacionamento.isNull("ccm")) {
            this.municipalRegistration = estacionamento.getString("ccm");
        } else {
            this.municipalRegistration = "";
        }
        if (!estacionamento.isNull("cnpj")) {
            this.garageCnpj = estacionamento.getString("cnpj");
        } else {
            this.garageCnpj = "";
        }
        if (!estacionamento.isNull("nome")) {
            this.garageName = estacionamento.getString("nome");
        } else {
            this.garageName = "";
        }
        JSONObject transacao = new JSONObject();
        if (!json.isNull("transacao")) {
            transacao = json.getJSONObject("transacao");
        }
        // Here valorPago must already be an integer cents value read with getInt, unlike
        // fromJsonPayment, which also accepts a decimal string.
        if (!transacao.isNull("valorPago")) {
            this.amountPaidCents = transacao.getInt("valorPago");
        } else {
            this.amountPaidCents = 0;
        }
        if (!transacao.isNull("dataTransacao")) {
            this.transactionDate = transacao.getString("dataTransacao");
        } else {
            this.transactionDate = "";
        }
        JSONObject formaPagamento = new JSONObject();
        if (!transacao.isNull("formaPagamento")) {
            formaPagamento = transacao.getJSONObject("formaPagamento");
        }
        if (!formaPagamento.isNull("codAutorizacao")) {
            this.authorizationCode = formaPagamento.getString("codAutorizacao");
        } else {
            this.authorizationCode = "";
        }
        JSONObject recibo = new JSONObject();
        if (!transacao.isNull("recibo")) {
            recibo = transacao.getJSONObject("recibo");
        }
        if (!recibo.isNull("numeroRecibo")) {
            this.receiptNumber = recibo.getString("numeroRecibo");
        } else {
            this.receiptNumber = "";
        }
        if (!recibo.isNull("serieRecibo")) {
            this.receiptSeries = recibo.getString("serieRecibo");
            // Returning here skips the empty-string default below, so the two paths behave like an
            // if/else.
            return;
        }
        this.receiptSeries = "";
    }

    /**
     * Overwrites only integrationId, amountPaidCents, transactionDate and paymentType. Validation,
     * parking lot and receipt fields keep whatever values they already had, which is null on a
     * freshly built object.
     */
    public final void fromJsonPayment(JSONObject json) throws JSONException {
        if (!json.isNull("identificacaoIntegracao")) {
            this.integrationId = json.getString("identificacaoIntegracao");
        } else {
            this.integrationId = "";
        }
        if (!json.isNull("valorPagoCentavos")) {
            this.amountPaidCents = json.getInt("valorPagoCentavos");
        } else {
            this.amountPaidCents = 0;
        }
        // A non-empty decimal "valorPago" takes precedence over the cents value
        if (!json.isNull("valorPago") && !json.getString("valorPago").equals("")) {
            // Multiplying the parsed float by 100 and rounding converts units to cents: "12.34"
            // gives about 1234.0, which rounds to 1234. A non-numeric string makes
            // Float.parseFloat throw NumberFormatException.
            this.amountPaidCents = Math.round(Float.parseFloat(json.getString("valorPago")) * 100.0f);
        }
        if (!json.isNull("dataTransacao")) {
            this.transactionDate = json.getString("dataTransacao");
        } else {
            this.transactionDate = "";
        }
        if (!json.isNull("tipoPagamento")) {
            this.paymentType = json.getInt("tipoPagamento");
        } else {
            this.paymentType = 0;
        }
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // This order defines the Parcel layout that readFromParcel consumes; the flags argument is
        // not used.
        dest.writeString(this.mediaId);
        dest.writeString(this.integrationId);
        dest.writeInt(this.validationStatus);
        dest.writeString(this.validationDateTime);
        dest.writeString(this.transactionDate);
        dest.writeString(this.entryDateTime);
        dest.writeString(this.garageName);
        dest.writeString(this.garageAddress);
        dest.writeString(this.municipalRegistration);
        dest.writeString(this.garageCnpj);
        dest.writeString(this.receiptNumber);
        dest.writeString(this.receiptSeries);
        dest.writeString(this.paymentDate);
        dest.writeInt(this.amountPaidCents);
        dest.writeString(this.authorizationCode);
        dest.writeInt(this.paymentType);
    }
}
