/*
 * Represents a parking ticket with payment amount, discount, two timestamps, nfse fields and a Pix
 * QR code, loaded from JSON or an Android Parcel. The JSON constructor requires a boolean
 * "prepago" and sets every other field through its setter, defaulting to "", 0 or the epoch date.
 * Money arrives in integer cents and is stored as float units, with amountPaid keeping its cents
 * value alongside. Dates travel as epoch milliseconds, and readFromParcel reads the layout in the
 * same order writeToParcel writes it.
 */
package br.com.ralratro.mbframeworkestacionamento.modelo;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public final class ParkingTicket implements Parcelable {
    /**
     * Android finds this field by name to rebuild instances from a Parcel.
     */
    public static final Parcelable.Creator<ParkingTicket> CREATOR = new ParkingTicketCreator();
    /**
     * Currency units derived from amountPaidCents, so 1999 cents gives about 19.99f.
     */
    public float amountPaid;
    public int amountPaidCents;
    public Date permanenceDate;
    public String authorizationCode;
    public String cpfCnpj;
    /**
     * Discount is stored in currency units only; its cents value is not kept.
     */
    public float discount;
    public String freeField;
    public String garageCnpj;
    public String parkingName;
    public String logoLink;
    public String nfseNumber;
    public String nfseQrCode;
    public String nfseVerificationCode;
    public boolean prepaid;
    public String qrCodePix;
    public String rps;
    public String status;
    public Date ticketDate;
    public String nsu;
    public String ticket;
    public String transactionId;

    public ParkingTicket(Parcel in) {
        readFromParcel(in);
    }

    public final void setNfseQrCode(String nfseQrCode) {
        this.nfseQrCode = nfseQrCode;
    }

    public final void setNfseNumber(String nfseNumber) {
        this.nfseNumber = nfseNumber;
    }

    public final void setNfseVerificationCode(String nfseVerificationCode) {
        this.nfseVerificationCode = nfseVerificationCode;
    }

    public final void setAuthorizationCode(String authorizationCode) {
        this.authorizationCode = authorizationCode;
    }

    public final void setNsu(String nsu) {
        this.nsu = nsu;
    }

    public final void setRps(String rps) {
        this.rps = rps;
    }

    public final void setTransactionId(String transactionId) {
        this.transactionId = transactionId;
    }

    public final void setQrCodePix(String qrCodePix) {
        this.qrCodePix = qrCodePix;
    }

    public final void setParkingName(String parkingName) {
        this.parkingName = parkingName;
    }

    public final void setLogoLink(String logoLink) {
        this.logoLink = logoLink;
    }

    public final void setStatus(String status) {
        this.status = status;
    }

    public final void setFreeField(String freeField) {
        this.freeField = freeField;
    }

    public final void setPrepaid(boolean prepaid) {
        this.prepaid = prepaid;
    }

    /**
     * Takes cents and stores units, so 250 becomes 2.5f.
     */
    public final void setDiscount(int discountCents) {
        this.discount = ((float) discountCents) / 100.0f;
    }

    public final void setGarageCnpj(String cnpj) {
        this.garageCnpj = cnpj;
    }

    public final void setCpfCnpj(String cpfCnpj) {
        this.cpfCnpj = cpfCnpj;
    }

    /**
     * Sets both the cents and the float form, so the two agree after the call.
     */
    public final void setAmountPaidCents(int amountCents) {
        this.amountPaidCents = amountCents;
        this.amountPaid = ((float) amountCents) / 100.0f;
    }

    /**
     * Interprets the long as milliseconds since the epoch; 0 gives the epoch instant rather than
     * null.
     */
    public final void setTicketDate(long date) {
        this.ticketDate = new Date(date);
    }

    public final void setPermanenceDate(long permanence) {
        this.permanenceDate = new Date(permanence);
    }

    public final void setTicket(String ticket) {
        this.ticket = ticket;
    }

    /**
     * The order must match writeToParcel exactly: six strings, two dates as longs, a float, an
     * int, a byte, a float, then nine strings.
     */
    public final void readFromParcel(Parcel in) {
        this.ticket = in.readString();
        this.rps = in.readString();
        this.cpfCnpj = in.readString();
        this.logoLink = in.readString();
        this.parkingName = in.readString();
        this.garageCnpj = in.readString();
        // A null date was written as 0 and comes back as null.
        this.permanenceDate = ParkingTicket2.readDate(in);
        this.ticketDate = ParkingTicket2.readDate(in);
        // Both amount forms are restored as written, not recomputed from cents.
        this.amountPaid = in.readFloat();
        this.amountPaidCents = in.readInt();
        this.prepaid = in.readByte() != (byte) 0;
        this.discount = in.readFloat();
        this.authorizationCode = in.readString();
        this.nfseVerificationCode = in.readString();
        this.nfseNumber = in.readString();
        this.nsu = in.readString();
        this.nfseQrCode = in.readString();
        this.freeField = in.readString();
        this.status = in.readString();
        this.transactionId = in.readString();
        this.qrCodePix = in.readString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public ParkingTicket(JSONObject json) throws JSONException {
        // prepago is mandatory: getBoolean throws JSONException if it is missing or cannot be read
        // as a boolean, and then no other field is set.
        setPrepaid(json.getBoolean("prepago"));
        if (!json.isNull("ticket")) {
            setTicket(json.getString("ticket"));
        } else {
            setTicket("");
        }
        if (!json.isNull("data")) {
            // "data" is read as epoch milliseconds. When it is missing the date becomes the epoch,
            // which writeToParcel writes as 0, the same value it writes for a null date.
            setTicketDate(json.getLong("data"));
        } else {
            setTicketDate(0);
        }
        if (!json.isNull("permanencia")) {
            setPermanenceDate(json.getLong("permanencia"));
        } else {
            setPermanenceDate(0);
        }
        if (!json.isNull("cnpjGaragem")) {
            setGarageCnpj(json.getString("cnpjGaragem"));
        } else {
            setGarageCnpj("");
        }
        if (!json.isNull("rps")) {
            setRps(json.getString("rps"));
        } else {
            setRps("");
        }
        if (!json.isNull("cpfCnpj")) {
            setCpfCnpj(json.getString("cpfCnpj"));
        } else {
            setCpfCnpj("");
        }
        if (!json.isNull("linkLogoGaragem")) {
            setLogoLink(json.getString("linkLogoGaragem"));
        } else {
            setLogoLink("");
        }
        // The lookup uses the key exactly as spelled here; a response without "estaticonamento"
        // leaves parkingName empty.
        if (!json.isNull("estaticonamento")) {
            setParkingName(json.getString("estaticonamento"));
        } else {
            setParkingName("");
        }
        if (!json.isNull("valorPago")) {
            // valorPago and valorDesconto are integer cents that their setters turn into float
            // units.
            setAmountPaidCents(json.getInt("valorPago"));
        } else {
            setAmountPaidCents(0);
        }
        if (!json.isNull("valorDesconto")) {
            setDiscount(json.getInt("valorDesconto"));
        } else {
            setDiscount(0);
        }
        if (!json.isNull("codigoAutorizacao")) {
            setAuthorizationCode(json.getString("codigoAutorizacao"));
        } else {
            setAuthorizationCode("");
        }
        if (!json.isNull("nfseCodigoVerificacao")) {
            setNfseVerificationCode(json.getString("nfseCodigoVerificacao"));
        } else {
            setNfseVerificationCode("");
        }
        if (!json.isNull("nfseNumero")) {
            setNfseNumber(json.getString("nfseNumero"));
        } else {
            setNfseNumber("");
        }
        if (!json.isNull("nsu")) {
            setNsu(json.getString("nsu"));
        } else {
            setNsu("");
        }
        if (!json.isNull("nfseQrCode")) {
            setNfseQrCode(json.getString("nfseQrCode"));
        } else {
            setNfseQrCode("");
        }
        if (!json.isNull("campoLivre")) {
            setFreeField(json.getString("campoLivre"));
        } else {
            setFreeField("");
        }
        if (!json.isNull("status")) {
            setStatus(json.getString("status"));
        } else {
            setStatus("");
        }
        if (!json.isNull("idTransacao")) {
            setTransactionId(json.getString("idTransacao"));
        } else {
            setTransactionId("");
        }
        if (!json.isNull("qrCodePix")) {
            setQrCodePix(json.getString("qrCodePix"));
        } else {
            setQrCodePix("");
        }
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.ticket);
        dest.writeString(this.rps);
        dest.writeString(this.cpfCnpj);
        dest.writeString(this.logoLink);
        dest.writeString(this.parkingName);
        dest.writeString(this.garageCnpj);
        // A null date is written as 0, so the long slot is present in every case and later fields
        // stay aligned for readFromParcel.
        dest.writeLong(this.permanenceDate != null ? this.permanenceDate.getTime() : 0);
        dest.writeLong(this.ticketDate != null ? this.ticketDate.getTime() : 0);
        dest.writeFloat(this.amountPaid);
        dest.writeInt(this.amountPaidCents);
        dest.writeByte((byte) (this.prepaid ? 1 : 0));
        dest.writeFloat(this.discount);
        dest.writeString(this.authorizationCode);
        dest.writeString(this.nfseVerificationCode);
        dest.writeString(this.nfseNumber);
        dest.writeString(this.nsu);
        dest.writeString(this.nfseQrCode);
        dest.writeString(this.freeField);
        dest.writeString(this.status);
        dest.writeString(this.transactionId);
        dest.writeString(this.qrCodePix);
    }
}
