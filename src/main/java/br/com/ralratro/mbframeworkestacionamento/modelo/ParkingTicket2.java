/*
 * Models a parking ticket filled from a JSON response whose Portuguese keys map onto public
 * fields. Most missing or null keys fall back to an empty string, zero, false, an empty list, or a
 * date left null. loadDetails can later merge a second payload with exit, payment and receipt data
 * into the same object, and the fare getters derive what is still owed. writeToParcel and
 * readFromParcel must list the fields in the same order and types, with booleans as bytes and
 * dates as epoch milliseconds where 0 means null; readDate, which PaymentOrder also uses, decodes
 * those dates.
 */
package br.com.ralratro.mbframeworkestacionamento.modelo;

import android.os.Parcel;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class ParkingTicket2 implements android.os.Parcelable {

  public String garage;
  public int fare;
  public int paidFare;
  public String maskedCard;
  public String ticketNumber;
  public Date queryDate;
  public Date entryDate;
  public String sector;
  public String imageLink;
  public boolean allowsRecurrence;
  public String message2;
  public String receipt;
  public String encryptedCard;
  public boolean recurrent;
  public boolean requiresSecurityCode;
  public Date exitDate;
  public String garageCnpj;
  public Date allowedExitDate;
  public Date paymentDate;
  public int errorCode;
  public int garageId;
  public ArrayList<ResultadoValidacao> notes;
  public boolean promotionReached;
  public boolean ticketValid;
  public int discountValue;
  public boolean promotionsAvailable;
  public PromocaoEstacionamentoWPS promotion;
  public String message;
  public int fareWithoutDiscount;
  public String plate;

  public ParkingTicket2() {}

  /**
   * isNull is true both for an absent key and for an explicit JSON null, so either case takes the
   * default branch. A value that cannot be converted, such as text under a numeric key, makes the
   * getter throw JSONException, which aborts the whole constructor.
   */
  public ParkingTicket2(JSONObject jSONObject) throws JSONException {

    if (!jSONObject.isNull("numeroTicket")) {
      setTicketNumber(jSONObject.getString("numeroTicket"));
    } else {
      setTicketNumber("");
    }

    if (!jSONObject.isNull("cartaoMascarado")) {
      setMaskedCard(jSONObject.getString("cartaoMascarado"));
    } else {
      setMaskedCard("");
    }

    // Dates arrive as epoch milliseconds, and passing 0 to the setter leaves the field null
    // instead of creating a Date at the epoch.
    if (!jSONObject.isNull("dataConsulta")) {
      setQueryDate(jSONObject.getLong("dataConsulta"));
    } else {
      setQueryDate(0);
    }

    if (!jSONObject.isNull("dataDeEntrada")) {
      setEntryDate(jSONObject.getLong("dataDeEntrada"));
    } else {
      setEntryDate(0);
    }

    if (!jSONObject.isNull("garagem")) {
      setGarage(jSONObject.getString("garagem"));
    } else {
      setGarage("");
    }

    if (!jSONObject.isNull("imagemLink")) {
      setImageLink(jSONObject.getString("imagemLink"));
    } else {
      setImageLink("");
    }

    if (!jSONObject.isNull("permiteRecorrencia")) {
      setAllowsRecurrence(jSONObject.getBoolean("permiteRecorrencia"));
    } else {
      setAllowsRecurrence(false);
    }

    if (!jSONObject.isNull("recorrente")) {
      setRecurrent(jSONObject.getBoolean("recorrente"));
    } else {
      setRecurrent(false);
    }

    if (!jSONObject.isNull("setor")) {
      setSector(jSONObject.getString("setor"));
    } else {
      setSector("");
    }

    if (!jSONObject.isNull("solicitarCodigoSeguranca")) {
      setRequiresSecurityCode(jSONObject.getBoolean("solicitarCodigoSeguranca"));
    } else {
      setRequiresSecurityCode(false);
    }

    // Amounts such as fare and paidFare are whole ints that getUnpaidFareAmount turns into a
    // two-decimal value, so 1250 here is shown as 12.50.
    if (!jSONObject.isNull("tarifa")) {
      setFare(jSONObject.getInt("tarifa"));
    } else {
      setFare(0);
    }

    if (!jSONObject.isNull("tarifaPaga")) {
      setPaidFare(jSONObject.getInt("tarifaPaga"));
    } else {
      setPaidFare(0);
    }

    // Unlike the other text fields, a missing plate stays null rather than empty, and writeString
    // and readString carry that null through a Parcel.
    if (!jSONObject.isNull("placa")) {
      setPlate(jSONObject.getString("placa"));
    } else {
      setPlate(null);
    }

    if (!jSONObject.isNull("cnpjGaragem")) {
      setGarageCnpj(jSONObject.getString("cnpjGaragem"));
    } else {
      setGarageCnpj("");
    }

    if (!jSONObject.isNull("dataPermitidaSaida")) {
      setAllowedExitDate(jSONObject.getLong("dataPermitidaSaida"));
    } else {
      setEntryDate(0);
    }

    if (!jSONObject.isNull("dataPagamento")) {
      setPaymentDate(jSONObject.getLong("dataPagamento"));
    } else {
      setPaymentDate(0);
    }

    if (!jSONObject.isNull("errorCode")) {
      setErrorCode(jSONObject.getInt("errorCode"));
    } else {
      setErrorCode(0);
    }

    if (!jSONObject.isNull("idGaragem")) {
      setGarageId(jSONObject.getInt("idGaragem"));
    } else {
      setGarageId(0);
    }

    // Each element of the notes array is parsed into its own ResultadoValidacao in array order,
    // and a missing key gives an empty, non-null list.
    if (!jSONObject.isNull("notas")) {
      JSONArray jsonNotes = jSONObject.getJSONArray("notas");

      // The list is built raw and passed to the raw setNotes, so the compiler does not check its
      // element type.
      ArrayList notes = new ArrayList<>();
      for (int i = 0; i < jsonNotes.length(); i++) {
        notes.add(new ResultadoValidacao(jsonNotes.getJSONObject(i)));
      }

      setNotes(notes);
    } else {
      setNotes(new ArrayList());
    }

    if (!jSONObject.isNull("promocaoAtingida")) {
      setPromotionReached(jSONObject.getBoolean("promocaoAtingida"));
    } else {
      setPromotionReached(false);
    }

    if (!jSONObject.isNull("ticketValido")) {
      setTicketValid(jSONObject.getBoolean("ticketValido"));
    } else {
      setTicketValid(false);
    }

    if (!jSONObject.isNull("valorDesconto")) {
      setDiscountValue(jSONObject.getInt("valorDesconto"));
    } else {
      setDiscountValue(0);
    }

    if (!jSONObject.isNull("promocoesDisponiveis")) {
      setPromotionsAvailable(jSONObject.getBoolean("promocoesDisponiveis"));
    } else {
      setPromotionsAvailable(false);
    }

    if (!jSONObject.isNull("mensagem")) {
      // The Java literal "\\n" is the two characters backslash and n, so escaped line breaks in
      // the text become real newlines. A message sent as Pago, backslash, n, Obrigado is stored on
      // two lines.
      setMessage(jSONObject.getString("mensagem").replace("\\n","\n"));
    } else {
      setMessage("");
    }

    if (!jSONObject.isNull("tarifaSemDesconto")) {
      setFareWithoutDiscount(jSONObject.getInt("tarifaSemDesconto"));
    } else {
      setFareWithoutDiscount(0);
    }

    // An id-only promotion is created here when none exists. Because promotion starts out null in
    // a new object, this step always builds a new one.
    if(!jSONObject.isNull("idPromocao")) {
      if(getPromotion() == null) {
        setPromotion(new PromocaoEstacionamentoWPS());
      }

      getPromotion().setIdPromocao(jSONObject.getInt("idPromocao"));
    }

    // A full promotion object replaces whatever the idPromocao step built, so when both keys are
    // present the instance created above is discarded.
    if(!jSONObject.isNull("promocao")) {
      setPromotion(new PromocaoEstacionamentoWPS(jSONObject.getJSONObject("promocao")));
    }
  }

  /**
   * Calcula a tarifa sem desconto subtraída da tarifa paga.
   */
  public int getUnpaidFareWithoutDiscount() {
    // Unlike getUnpaidFare, the result is not raised to zero: with fareWithoutDiscount 1000 and
    // paidFare 1200 it returns -200.
    return this.fareWithoutDiscount - this.paidFare;
  }

  /**
   * Calcula a tarifa ainda não paga: Tarifa subtraída da Tarifa paga, nunca negativa.
   */
  public int getUnpaidFare() {

    // With fare 1500 and paidFare 2000 the difference is -500, which is raised to 0, so an
    // overpayment never shows as a negative balance.
    int unpaidFare = this.fare - this.paidFare;

    if (unpaidFare < 0) {
      unpaidFare = 0;
    }

    return unpaidFare;
  }

  /**
   * Recupera a tarifa ainda não paga com duas casas decimais (valor em centavos dividido por 100).
   */
  public BigDecimal getUnpaidFareAmount() {

    int unpaidFare = getUnpaidFare();

    if (unpaidFare < 0) {
      unpaidFare = 0;
    }

    // movePointLeft(2) gives an exact decimal with scale 2: 1250 becomes 12.50 and 0 becomes 0.00.
    return new BigDecimal(unpaidFare).movePointLeft(2);
  }

  /**
   * Merges a second payload into a ticket that already exists rather than creating one. Its
   * "mensagem" goes into message2, which is kept apart from message and does not get the newline
   * unescaping the constructor applies.
   */
  public void loadDetails(JSONObject jSONObject) throws JSONException {

    if (!jSONObject.isNull("mensagem")) {
      this.message2 = jSONObject.getString("mensagem");
    } else {
      this.message2 = "";
    }

    // A missing or zero exit time leaves any earlier exitDate untouched instead of clearing it.
    if (!jSONObject.isNull("dataHoraSaida")) {
      long exitDateTimeInMillis = jSONObject.getLong("dataHoraSaida");
      if (exitDateTimeInMillis != 0) {
        this.exitDate = new Date(exitDateTimeInMillis);
      }
    }

    // Because setPaymentDate skips 0, a payload without a payment date keeps the one the
    // constructor parsed.
    if (!jSONObject.isNull("dataPagamento")) {
      setPaymentDate(jSONObject.getLong("dataPagamento"));
    } else {
      setPaymentDate(0);
    }

    if (!jSONObject.isNull("comprovante")) {
      this.receipt = jSONObject.getString("comprovante");
    } else {
      this.receipt = "";
    }

    if (!jSONObject.isNull("cartaoCriptografado")) {
      this.encryptedCard = jSONObject.getString("cartaoCriptografado");
    } else {
      this.encryptedCard = "";
    }
  }

  public String getEncryptedCard() {
    return this.encryptedCard;
  }

  // Métodos da interface Parcelable.

  /**
   * Construtor utilizado para receber dados, a partir de um pacote.
   */
  public ParkingTicket2(Parcel packageData) {
    readFromParcel(packageData);
  }

  /**
   * Implementação do método que retorna a descrição do conteúdo.
   */
  @Override
  public int describeContents() {
    return 0;
  }

  public final void setPromotion(PromocaoEstacionamentoWPS promotion) {
    this.promotion = promotion;
  }

  public final void setFareWithoutDiscount(int fareWithoutDiscount) {
    this.fareWithoutDiscount = fareWithoutDiscount;
  }

  public final void setMessage(String message) {
    this.message = message;
  }

  public final void setPromotionsAvailable(boolean promotionsAvailable) {
    this.promotionsAvailable = promotionsAvailable;
  }

  public final void setDiscountValue(int discountValue) {
    this.discountValue = discountValue;
  }

  public final void setTicketValid(boolean ticketValid) {
    this.ticketValid = ticketValid;
  }

  public final void setPromotionReached(boolean promotionReached) {
    this.promotionReached = promotionReached;
  }

  /**
   * The list is accepted raw, and because writeToParcel serializes it, its elements must be
   * Serializable.
   */
  public final void setNotes(ArrayList notes) {
    this.notes = notes;
  }

  public final void setGarageId(int garageId) {
    this.garageId = garageId;
  }

  public final void setErrorCode(int errorCode) {
    this.errorCode = errorCode;
  }

  /**
   * A value of 0 counts as no date: the field keeps its previous value, which is null on a fresh
   * object.
   */
  public final void setPaymentDate(long paymentDateInMillis) {
    if (paymentDateInMillis != 0) {
      this.paymentDate = new Date(paymentDateInMillis);
    }
  }

  public final void setAllowedExitDate(long allowedExitDateInMillis) {
    if (allowedExitDateInMillis != 0) {
      this.allowedExitDate = new Date(allowedExitDateInMillis);
    }
  }

  public final void setGarageCnpj(String garageCnpj) {
    this.garageCnpj = garageCnpj;
  }

  public final void setPlate(String plate) {
    this.plate = plate;
  }

  public final void setRequiresSecurityCode(boolean requiresSecurityCode) {
    this.requiresSecurityCode = requiresSecurityCode;
  }

  public final void setPaidFare(int paidFare) {
    this.paidFare = paidFare;
  }

  public final void setAllowsRecurrence(boolean allowsRecurrence) {
    this.allowsRecurrence = allowsRecurrence;
  }

  public final void setRecurrent(boolean recurrent) {
    this.recurrent = recurrent;
  }

  public final void setImageLink(String imageLink) {
    this.imageLink = imageLink;
  }

  public final void setSector(String sector) {
    this.sector = sector;
  }

  /**
   * Follows the same zero rule as setPaymentDate, and the constructor relies on it by passing 0
   * for missing keys.
   */
  public final void setEntryDate(long entryDateInMillis) {
    if (entryDateInMillis != 0) {
      this.entryDate = new Date(entryDateInMillis);
    }
  }

  public final void setQueryDate(long queryDateInMillis) {
    if (queryDateInMillis != 0) {
      this.queryDate = new Date(queryDateInMillis);
    }
  }

  public final void setMaskedCard(String maskedCard) {
    this.maskedCard = maskedCard;
  }

  public final void setTicketNumber(String ticketNumber) {
    this.ticketNumber = ticketNumber;
  }

  public final void setFare(int fare) {
    this.fare = fare;
  }

  public final void setGarage(String garage) {
    this.garage = garage;
  }

  /**
   * @return the promotion
   */
  public final PromocaoEstacionamentoWPS getPromotion() {
    return promotion;
  }

  /**
   * Implementação do método que escreve os dados em um pacote.
   */
  @Override
  public void writeToParcel(Parcel packageData, int arg1) {
    // Each write has a matching read at the same position in readFromParcel. Inserting, removing
    // or reordering a field on one side only shifts every later read onto the wrong bytes.
    packageData.writeString(garage);
    packageData.writeInt(fare);
    packageData.writeString(sector);
    packageData.writeString(ticketNumber);
    // A null date is written as 0. A Date exactly at the epoch is written the same way and so
    // comes back as null.
    packageData.writeLong(queryDate == null ? 0 : queryDate.getTime());
    packageData.writeLong(entryDate == null ? 0 : entryDate.getTime());
    packageData.writeInt(paidFare);
    packageData.writeString(maskedCard);
    packageData.writeString(imageLink);
    // Booleans go out as single bytes, 1 for true and 0 for false, and readFromParcel treats any
    // non-zero byte as true.
    packageData.writeByte((byte) (recurrent ? 1 : 0));
    packageData.writeByte((byte) (requiresSecurityCode ? 1 : 0));
    packageData.writeByte((byte) (allowsRecurrence ? 1 : 0));
    packageData.writeString(message2);
    packageData.writeString(receipt);
    packageData.writeLong(exitDate == null ? 0 : exitDate.getTime());
    packageData.writeString(garageCnpj);
    packageData.writeLong(allowedExitDate == null ? 0 : allowedExitDate.getTime());
    packageData.writeLong(paymentDate == null ? 0 : paymentDate.getTime());
    packageData.writeInt(errorCode);
    packageData.writeInt(garageId);
    // The notes list is Java-serialized as a whole, so its ResultadoValidacao elements must be
    // Serializable for this call to succeed.
    packageData.writeSerializable(notes);
    packageData.writeByte((byte) (promotionReached ? 1 : 0));
    packageData.writeByte((byte) (ticketValid ? 1 : 0));
    packageData.writeInt(discountValue);
    packageData.writeByte((byte) (promotionsAvailable ? 1 : 0));
    // The promotion is written with flags 0, not the caller's arg1, and is read back through its
    // own class loader so its Creator can be found.
    packageData.writeParcelable(promotion, 0);
    packageData.writeString(message);
    packageData.writeInt(fareWithoutDiscount);
    packageData.writeString(plate);
  }

  /**
   * Implementação do <i>Creator</i> que cria os objetos, já populados com os dados de um pacote.
   */
  public static final Creator<ParkingTicket2> CREATOR = new ParkingRecordCreator();

  /**
   * Within this class it is called from the Parcel constructor. It overwrites every field and
   * assumes the Parcel is positioned at the start of the data writeToParcel produced.
   */
  public void readFromParcel(Parcel packageData) {
    this.garage = packageData.readString();
    this.fare = packageData.readInt();
    this.sector = packageData.readString();
    this.ticketNumber = packageData.readString();
    // A date written as 0 comes back as null.
    this.queryDate = readDate(packageData);
    this.entryDate = readDate(packageData);
    this.paidFare = packageData.readInt();
    this.maskedCard = packageData.readString();
    this.imageLink = packageData.readString();
    this.recurrent = packageData.readByte() != 0;
    this.requiresSecurityCode = packageData.readByte() != 0;
    this.allowsRecurrence = packageData.readByte() != 0;
    this.message2 = packageData.readString();
    this.receipt = packageData.readString();
    this.exitDate = readDate(packageData);
    this.garageCnpj = packageData.readString();
    this.allowedExitDate = readDate(packageData);
    this.paymentDate = readDate(packageData);
    this.errorCode = packageData.readInt();
    this.garageId = packageData.readInt();
    // The deserialized object is cast to a raw ArrayList without checking element types.
    this.notes = (ArrayList) packageData.readSerializable();
    this.promotionReached = packageData.readByte() != 0;
    this.ticketValid = packageData.readByte() != 0;
    this.discountValue = packageData.readInt();
    this.promotionsAvailable = packageData.readByte() != 0;
    this.promotion = packageData.readParcelable(PromocaoEstacionamentoWPS.class.getClassLoader());
    this.message = packageData.readString();
    this.fareWithoutDiscount = packageData.readInt();
    this.plate = packageData.readString();

  }

  /** A date written to a Parcel as 0 (null) comes back as null. */
  static Date readDate(Parcel packageData) {
    long millis = packageData.readLong();
    return millis == 0 ? null : new Date(millis);
  }
}
