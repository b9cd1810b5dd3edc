/*
 * Models a parking stay (ticket, entry and validity times, amounts kept as strings, promotion
 * flags and a list of QrCodeResult notes) built from a JSON response or an Android Parcel. The
 * JSON constructor requires the "permanencia" object with six mandatory keys and gives the
 * optional ones defaults, while the Parcel methods mirror each other field by field. The promotion
 * object is carried through Parcels but is not set by the JSON constructor, so after JSON parsing
 * it is null and getPromotionId returns 0.
 */
package br.com.ralratro.mbframeworkestacionamento.modelo;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class ParkingPermanence implements Parcelable {
    /**
     * Android finds this field by name to rebuild instances from a Parcel.
     */
    public static final Parcelable.Creator<ParkingPermanence> CREATOR = new ParkingPermanenceCreator();
    public String amountDue;
    public String amountPaid;
    public String entryDateTime;
    public boolean hasPromotion;
    public ArrayList<QrCodeResult> notes;
    public PromocaoEstacionamentoLinkc promotion;
    public boolean promotionActive;
    public String ticket;
    public String totalValue;
    public String validityDateTime;
    public String transaction;

    public final void setNotes(ArrayList<QrCodeResult> notes) {
        this.notes = notes;
    }

    /**
     * Returns 0 when no promotion object is attached.
     */
    public int getPromotionId() {
        return this.promotion != null ? this.promotion.getIdPromocao() : 0;
    }

    /**
     * True only when the promotion is active and amountDue parses to zero or less, such as "0.00"
     * or "-1". amountDue is parsed only when promotionActive is true, and a non-numeric value then
     * throws NumberFormatException.
     */
    public boolean isFreeByPromotion() {
        return this.promotionActive && Double.parseDouble(this.amountDue) <= 0.0d;
    }

    public ParkingPermanence(Parcel in) {
        readFromParcel(in);
    }

    public final void readFromParcel(Parcel in) {
        this.ticket = in.readString();
        this.entryDateTime = in.readString();
        this.validityDateTime = in.readString();
        this.totalValue = in.readString();
        this.amountPaid = in.readString();
        this.amountDue = in.readString();
        this.transaction = in.readString();
        // Each boolean travels as one byte, 1 for true and 0 for false, matching writeToParcel.
        this.hasPromotion = in.readByte() != (byte) 0;
        this.promotionActive = in.readByte() != (byte) 0;
        this.promotion = (PromocaoEstacionamentoLinkc) in.readParcelable(PromocaoEstacionamentoLinkc.class.getClassLoader());
        // A new list is created first so that readTypedList has a container to fill.
        this.notes = new ArrayList();
        in.readTypedList(this.notes, QrCodeResult.CREATOR);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public ParkingPermanence(JSONObject json) throws JSONException {
        JSONArray jsonArray;
        // getJSONObject and the six getString calls below throw JSONException if their key is
        // absent; only transacao, tem_promocao, promocao_ativada and notas are optional.
        JSONObject permanence = json.getJSONObject("permanencia");
        this.ticket = permanence.getString("ticket");
        this.entryDateTime = permanence.getString("entrada_datahora");
        this.validityDateTime = permanence.getString("validade_datahora");
        this.totalValue = permanence.getString("valor_total");
        this.amountPaid = permanence.getString("valor_pago");
        this.amountDue = permanence.getString("valor_devido");
        if (!permanence.isNull("transacao")) {
            this.transaction = permanence.getString("transacao");
        } else {
            this.transaction = "";
        }
        if (!permanence.isNull("tem_promocao")) {
            this.hasPromotion = permanence.getBoolean("tem_promocao");
        } else {
            this.hasPromotion = false;
        }
        if (!permanence.isNull("promocao_ativada")) {
            this.promotionActive = permanence.getBoolean("promocao_ativada");
        } else {
            this.promotionActive = false;
        }
        if (!permanence.isNull("notas")) {
            jsonArray = permanence.getJSONArray("notas");
            ArrayList arrayList = new ArrayList();
            for (int i = 0; i < jsonArray.length(); i++) {
                // Each array element must be a JSON object, and each one becomes one QrCodeResult
                // in array order.
                QrCodeResult qr = new QrCodeResult(jsonArray.getJSONObject(i));
                arrayList.add(qr);
            }
            setNotes(arrayList);
            return;
        }
        // Without notes the list is empty rather than null.
        setNotes(new ArrayList());
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.ticket);
        dest.writeString(this.entryDateTime);
        dest.writeString(this.validityDateTime);
        dest.writeString(this.totalValue);
        dest.writeString(this.amountPaid);
        dest.writeString(this.amountDue);
        dest.writeString(this.transaction);
        dest.writeByte((byte) (this.hasPromotion ? 1 : 0));
        dest.writeByte((byte) (this.promotionActive ? 1 : 0));
        // promotion may be null here; writeParcelable records that, and readParcelable then
        // returns null.
        dest.writeParcelable(this.promotion, 0);
        dest.writeTypedList(this.notes);
    }
}
