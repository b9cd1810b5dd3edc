/*
 * Holds a parking session's media id, amounts and times, built from JSON or an Android Parcel.
 * Each amount is kept twice, as integer cents and as a double in currency units, and the cents
 * setters keep the two in step. The JSON constructor routes every key through the setters and
 * substitutes "" or 0 for missing values. Parcel reading restores both amount forms directly, in
 * the order writeToParcel wrote them.
 */
package br.com.ralratro.mbframeworkestacionamento.modelo;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

public final class ParkingSession implements Parcelable {
    public static final Parcelable.Creator<ParkingSession> CREATOR = new ParkingSessionCreator();
    /**
     * Currency units derived from amountToPayCents, so 1550 cents gives 15.5.
     */
    public double amountToPay;
    public double amountPaid;
    public long amountPaidCents;
    public long amountToPayCents;
    public String entryDateTime;
    public String mediaId;
    public String validationDateTime;
    public String sessionExpireTime;
    public String sessionOpenTime;

    /**
     * Subtracts the double amounts and formats the result with String.valueOf. For example, 15.5
     * minus 5.0 gives "10.5" and 10 minus 0 gives "10.0". Binary doubles can show tiny residues,
     * so 0.3 minus 0.1 gives "0.19999999999999998".
     */
    public String getRemainingAmount() {
        return String.valueOf(this.amountToPay - this.amountPaid);
    }

    /**
     * Leaves strings null and amounts 0 until the setters or readFromParcel fill them.
     */
    public ParkingSession() {
    }

    public final void setMediaId(String mediaId) {
        this.mediaId = mediaId;
    }

    /**
     * Sets both the cents value and its unit form, so the two agree after the call; assigning
     * either field directly would leave them out of step.
     */
    public final void setAmountToPayCents(long amountCents) {
        this.amountToPayCents = amountCents;
        this.amountToPay = ((double) amountCents) / 100.0d;
    }

    public final void setAmountPaidCents(long amountCents) {
        this.amountPaidCents = amountCents;
        this.amountPaid = ((double) amountCents) / 100.0d;
    }

    public final void setValidationDateTime(String date) {
        this.validationDateTime = date;
    }

    public final void setEntryDateTime(String date) {
        this.entryDateTime = date;
    }

    public final void setSessionOpenTime(String openTime) {
        this.sessionOpenTime = openTime;
    }

    public final void setSessionExpireTime(String expireTime) {
        this.sessionExpireTime = expireTime;
    }

    /**
     * Reads both amount forms independently rather than through the setters, so values come back
     * exactly as written; the order must match writeToParcel.
     */
    public void readFromParcel(Parcel in) {
        this.mediaId = in.readString();
        this.amountToPay = in.readDouble();
        this.amountToPayCents = in.readLong();
        this.amountPaidCents = in.readLong();
        this.amountPaid = in.readDouble();
        this.validationDateTime = in.readString();
        this.entryDateTime = in.readString();
        this.sessionOpenTime = in.readString();
        this.sessionExpireTime = in.readString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.mediaId);
        dest.writeDouble(this.amountToPay);
        dest.writeLong(this.amountToPayCents);
        dest.writeLong(this.amountPaidCents);
        dest.writeDouble(this.amountPaid);
        dest.writeString(this.validationDateTime);
        dest.writeString(this.entryDateTime);
        dest.writeString(this.sessionOpenTime);
        dest.writeString(this.sessionExpireTime);
    }

    public ParkingSession(Parcel in) {
        readFromParcel(in);
    }

    /**
     * Amounts arrive as integer cents through getInt and are widened to long; a missing key gives
     * 0.
     */
    public ParkingSession(JSONObject json) throws JSONException {
        if (!json.isNull("identificacaoMidia")) {
            setMediaId(json.getString("identificacaoMidia"));
        } else {
            setMediaId("");
        }
        if (!json.isNull("valorAPagar")) {
            setAmountToPayCents(json.getInt("valorAPagar"));
        } else {
            setAmountToPayCents(0);
        }
        if (!json.isNull("valorPago")) {
            setAmountPaidCents(json.getInt("valorPago"));
        } else {
            setAmountPaidCents(0);
        }
        if (!json.isNull("dataHoraAValidar")) {
            setValidationDateTime(json.getString("dataHoraAValidar"));
        } else {
            setValidationDateTime("");
        }
        if (!json.isNull("dataHoraEntrada")) {
            setEntryDateTime(json.getString("dataHoraEntrada"));
        } else {
            setEntryDateTime("");
        }
        if (!json.isNull("horaAberturaSessao")) {
            setSessionOpenTime(json.getString("horaAberturaSessao"));
        } else {
            setSessionOpenTime("");
        }
        if (!json.isNull("horaExpiracaoSessao")) {
            setSessionExpireTime(json.getString("horaExpiracaoSessao"));
        } else {
            setSessionExpireTime("");
        }
    }
}
