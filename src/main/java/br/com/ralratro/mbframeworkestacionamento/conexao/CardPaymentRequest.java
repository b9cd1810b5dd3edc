/*
 * Sends a card payment for a parking ticket, using the encrypted card the ticket already holds,
 * and turns the reply into a paid ParkingTicket2. The constructor copies the brand, security code,
 * CPF and encrypted card into fields. buildBody writes those fields into the JSON body together
 * with the inherited transaction, IP, udid and holder data. checkStatus maps HTTP errors to
 * ErroConexao codes, and parseResponse rejects a reply whose ticketPago is false. The body getters
 * return copies with the card and personal fields removed.
 */
package br.com.ralratro.mbframeworkestacionamento.conexao;

import android.content.Context;

import br.com.ralratro.mbframeworkestacionamento.MBFrameworkEstacionamento;
import br.com.ralratro.mbframeworkestacionamento.modelo.ParkingTicket2;
import br.com.ralratro.mbframeworkestacionamento.modelo.ResultadoValidacao;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class CardPaymentRequest extends CardPaymentRequest2 {
  public final String encryptedCard;
  public final String securityCode2;
  public final String cpf;

  public CardPaymentRequest (
      Context context,
      RequestCallback callback,
      ParkingTicket2 transaction,
      String brand,
      String securityCode,
      String udid,
      String cpf,
      String cardHolderName) {
    super(context, callback, transaction, udid, cardHolderName);
    this.cpf = cpf;
    this.cardBrand = brand;
    this.securityCode2 = securityCode;
    String.valueOf(transaction.getUnpaidFare());
    this.encryptedCard = transaction.getEncryptedCard();
  }

  @Override
  public final Object parseResponse (String json) throws ErroConexao, JSONException {
    JSONObject resp = new JSONObject(json);
    // A reply with ticketPago false always fails with code -422. The server's mensagem is used
    // when present; otherwise ErroConexao builds its message from the context.
    if (!resp.getBoolean("ticketPago")) {
      if (!resp.isNull("mensagem")) {
        throw new ErroConexao(resp.getString("mensagem"), -422);
      }
      throw new ErroConexao(this.context, -422);
    }
    ParkingTicket2 ticket = new ParkingTicket2();
    ticket.loadDetails(resp);
    return ticket;
  }

  @Override
  public final String buildBody () throws JSONException {
    int companyId = MBFrameworkEstacionamento.getInstance(this.context).getGaragem();
    JSONObject content = new JSONObject();
    content.put("bandeira", this.cardBrand);
    content.put("cartaoCriptografado", this.encryptedCard);
    content.put("codigoDeSeguranca", this.securityCode2);
    content.put("cpfCnpj", this.cpf);
    content.put("enderecoIp", this.ipAddress);
    content.put("idGaragem", companyId);
    content.put("criptografarCartao", 0);
    // A missing promotion is sent as an explicit JSON null, so the idPromocao key is always
    // present in the body.
    if (this.transaction.promotion != null) {
      content.put("idPromocao", this.transaction.promotion.getIdPromocao());
    } else {
      content.put("idPromocao", JSONObject.NULL);
    }
    content.put("idTransacao", this.transactionId);
    JSONArray notas = new JSONArray();
    if (this.transaction.notes != null) {
      for (ResultadoValidacao nota : (ArrayList<ResultadoValidacao>) this.transaction.notes) {
        notas.put(nota.qrCode);
      }
    }
    content.put("notas", notas);
    content.put("numeroTicket", this.transaction.ticketNumber);
    content.put("portador", this.holderName);
    content.put("udid", this.udid);
    // A negative unpaid fare is sent as the number 0, and any other fare is sent as a string, so
    // the type of valor differs between the two cases.
    if (this.transaction.getUnpaidFare() < 0) {
      content.put("valor", 0);
    } else {
      content.put("valor", String.valueOf(this.transaction.getUnpaidFare()));
    }
    // org.json escapes each forward slash as \/, and this replace undoes that so values such as QR
    // codes go out with plain slashes.
    return content.toString().replace("\\/", "/");
  }

  @Override
  public final String getRequestBody () {
    // Returns the body without the brand, card, security code, CPF, holder, expiry and IP fields.
    // If the body does not parse as a JSON object, an empty string is returned.
    String raw = super.getRequestBody();
    JSONObject json = null;
    try {
      json = new JSONObject(raw);
      json.remove("bandeira");
      json.remove("cartaoCriptografado");
      json.remove("codigoDeSeguranca");
      json.remove("cpfCnpj");
      json.remove("portador");
      json.remove("validade");
      json.remove("enderecoIp");
    } catch (Exception e) {
    }
    return json != null ? json.toString() : "";
  }

  @Override
  public final String getResponseBody () {
    String raw = super.getResponseBody();
    JSONObject json = null;
    try {
      json = new JSONObject(raw);
      json.remove("cartaoCriptografado");
    } catch (Exception e) {
    }
    return json != null ? json.toString() : "";
  }

  @Override
  public final void checkStatus (String responseBody, int httpStatus) throws ErroConexao, JSONException {
    // The body is parsed before the status is checked, so a non-JSON body throws JSONException
    // whatever the status. Only 401, 500, 403 and 404 throw, and 403 is reported as -422.
    JSONObject json = new JSONObject(responseBody);
    String message = "";
    if (!json.isNull("mensagem")) {
      message = json.getString("mensagem");
    }
    if (httpStatus == 401) {
      throw new ErroConexao(message, -401);
    } else if (httpStatus == 500) {
      throw new ErroConexao(message, -500);
    } else if (httpStatus == 403) {
      throw new ErroConexao(message, -422);
    } else if (httpStatus == 404) {
      throw new ErroConexao(message, -404);
    }
  }
}
