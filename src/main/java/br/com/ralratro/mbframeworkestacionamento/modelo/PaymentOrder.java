/*
 * Represents a payment order parsed from a JSON object with English keys, where a missing value
 * becomes an empty string. The ticket key supplies only a ticket number, which is wrapped in a
 * fresh ParkingTicket2; when the key is absent the ticket is null. Parcel support writes the
 * strings, then the limit date as epoch milliseconds, then the nested ticket, in a fixed order
 * that readFromParcel mirrors.
 */
package br.com.ralratro.mbframeworkestacionamento.modelo;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public final class PaymentOrder implements Parcelable {
	
	public String transactionId;
	public String paymentId;
	public String orderId;
	public Date departureDateLimit;
	public String qrcodePix;
	public String status;
	public	ParkingTicket2 ticket;

	public PaymentOrder() {}
	
	public void clearTicket() {
		this.ticket = null;
	}
	
	public PaymentOrder(JSONObject jSONObject) throws JSONException {

		if(!jSONObject.isNull("ticket")) {
			// Only the number is copied. Fare, dates and notes stay unset, since the no-argument
			// ParkingTicket2 constructor does no parsing.
			this.ticket = new ParkingTicket2();
			this.ticket.setTicketNumber(jSONObject.getString("ticket"));
		} else {
			clearTicket();
		}
		
		if(!jSONObject.isNull("departureDateLimit")) {
			setDepartureDateLimit(jSONObject.getLong("departureDateLimit"));
		} else {
			// setDepartureDateLimit does not skip 0 as ParkingTicket2's setters do, so a missing
			// limit becomes a Date at the epoch rather than null. After a Parcel round trip,
			// readDate turns that 0 back into null.
			setDepartureDateLimit(0);
		}
		
		if(!jSONObject.isNull("transactionId")) {
			setTransactionId(jSONObject.getString("transactionId"));
		} else {
			setTransactionId("");
		}

		if(!jSONObject.isNull("paymentId")) {
			setPaymentId(jSONObject.getString("paymentId"));
		} else {
			setPaymentId("");
		}

		if(!jSONObject.isNull("orderId")) {
			setOrderId(jSONObject.getString("orderId"));
		} else {
			setOrderId("");
		}

		if(!jSONObject.isNull("qrcodePix")) {
			setQrcodePix(jSONObject.getString("qrcodePix"));
		} else {
			setQrcodePix("");
		}

		if(!jSONObject.isNull("status")) {
			setStatus(jSONObject.getString("status"));
		} else {
			setStatus("");
		}

	}

	public final void setStatus(String status) {
		this.status = status;
	}

	public final void setQrcodePix(String qrCodePix) {
		this.qrcodePix = qrCodePix;
	}

	public final void setOrderId(String orderId) {
		this.orderId = orderId;
	}

	public final void setPaymentId(String paymentId) {
		this.paymentId = paymentId;
	}

	public final void setTransactionId(String transactionId) {
		this.transactionId = transactionId;
	}

	public final void setDepartureDateLimit(long departureDateLimit) {
		// Every value, 0 included, produces a Date here, so departureDateLimit is non-null after
		// JSON parsing.
		this.departureDateLimit = new Date(departureDateLimit);
	}

	// Métodos da interface Parcelable.
	
	/**
	 * Construtor utilizado para receber dados, a partir de um pacote.
	 */
	public PaymentOrder(Parcel packageData) {
		readFromParcel(packageData);
	}

	/**
	 * Implementação do método que retorna a descrição do conteúdo.
	 */
	@Override
	public int describeContents() {
		return 0;
	}
	
	/**
	 * Implementação do método que escreve os dados em um pacote.
	 */
	@Override
	public void writeToParcel(Parcel packageData, int arg1) {
		packageData.writeString(transactionId);
		packageData.writeString(paymentId);
		packageData.writeString(orderId);
		packageData.writeString(qrcodePix);
		packageData.writeString(status);
		packageData.writeLong(departureDateLimit== null ? 0 : departureDateLimit.getTime());
		// The ticket is written last with flags 0 and is read back through ParkingTicket2's class
		// loader so its CREATOR can be found.
		packageData.writeParcelable(ticket, 0);
	}
	
	/**
	 * Implementação do <i>Creator</i> que cria os objetos, já populados com os dados de um pacote.
	 */
	public static final Creator<PaymentOrder> CREATOR = new PaymentOrderCreator();
	
	public void readFromParcel(Parcel packageData) {
		this.transactionId = packageData.readString();
		this.paymentId = packageData.readString();
		this.orderId = packageData.readString();
		this.qrcodePix = packageData.readString();
		this.status = packageData.readString();
		// A null limit was written as 0 and comes back as null.
		this.departureDateLimit = ParkingTicket2.readDate(packageData);
		this.ticket = packageData.readParcelable(ParkingTicket2.class.getClassLoader());
	}
	
}
