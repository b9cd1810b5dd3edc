/*
 * Registers a fee-exempt, invoiced payment for a parking ticket, sent with the brand isento and no
 * card data. computeSignature derives an apiKey from the transaction data and the WPS gateway
 * password. getEndpoint puts that key in the query string, so the signature must be computed
 * before the URL is built. buildBody writes the ticket, promotion, notes and amount. parseResponse
 * checks that the payment was accepted, loads a ParkingTicket2 and fills its receipt with the
 * payment date.
 */
package br.com.ralratro.mbframeworkestacionamento.conexao;

import android.content.Context;

import br.com.ralratro.mbframeworkestacionamento.MBFrameworkEstacionamento;
import br.com.ralratro.mbframeworkestacionamento.R;
import br.com.ralratro.mbframeworkestacionamento.modelo.ParkingTicket2;
import br.com.ralratro.mbframeworkestacionamento.modelo.ResultadoValidacao;
import br.com.ralratro.mbframeworkestacionamento.util.CardUtils;
import br.com.ralratro.mbframeworkestacionamento.util.DateUtils;
import br.com.ralratro.mbframeworkestacionamento.util.DocumentUtils;

import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class ExemptPaymentRequest extends CardPaymentRequest2 {
  public ExemptPaymentRequest (
      Context context, RequestCallback callback, ParkingTicket2 transaction, String udid) {
    // The holder name passed to the parent is null. The brand is fixed here and also feeds the
    // apiKey hash.
    super(context, callback, transaction, udid, null);
    this.cardBrand = "isento";
  }

  @Override
  public final Object parseResponse (String json) throws ErroConexao, JSONException {
    // A top-level ticketPago of false fails with -422. A reply without that key goes on to the
    // checks that follow.
    JSONObject resp = new JSONObject(json);
    /*valida se o valor foi aceito*/
    if (resp.has("ticketPago") && !resp.getBoolean("ticketPago")) {
      if (!resp.isNull("mensagem")) {
        throw new ErroConexao(resp.getString("mensagem"), -422);
      }
      throw new ErroConexao(this.context, -422);
    }
    // When the reply is wrapped in pagamento, any non-null mensagem there is treated as an error,
    // and the wrapper must contain ticketPago. The details are then loaded from that inner object.
    if (resp.has("pagamento")) {
      resp = resp.getJSONObject("pagamento");
      if (!resp.isNull("mensagem")) {
        throw new ErroConexao(resp.getString("mensagem"), -422);
      }
      if (!resp.has("ticketPago")) {
        throw new ErroConexao(this.context, -422);
      }
    }
    /*carrega os dados do comprovante de pagamento*/
    ParkingTicket2 ticket = new ParkingTicket2();
    ticket.loadDetails(resp);
    /*gera o texto do comprovante de pagamento*/
    ticket.receipt =
        String.format(
            this.context.getString(R.string.mb_mensagem_comprovante_pagamento_faturado),
            DateUtils.formatDateTime(ticket.paymentDate));
    return ticket;
  }

  @Override
  public final String buildBody () throws JSONException {
    int companyId = MBFrameworkEstacionamento.getInstance(this.context).getGaragem();
    JSONObject content = new JSONObject();
    /*este pagamento é sempre faturado e a bandeira é sempre 'isento' */
    content.put("faturado", true);
    content.put("bandeira", this.cardBrand);
    content.put("campoLivre", "isento valor pequeno");
    content.put("idGaragem", companyId);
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
    // As in the card request, a negative unpaid fare is sent as the number 0 and any other fare as
    // a string.
    if (this.transaction.getUnpaidFare() < 0) {
      content.put("valor", 0);
    } else {
      content.put("valor", String.valueOf(this.transaction.getUnpaidFare()));
    }
    return content.toString().replace("\\/", "/");
  }

  @Override
  public final String getRequestBody () {
    // Only bandeira is removed from the returned copy, and a body that cannot be parsed yields an
    // empty string.
    String raw = super.getRequestBody();
    JSONObject json = null;
    try {
      json = new JSONObject(raw);
      /*remove a bandeira*/
      json.remove("bandeira");
    } catch (Exception e) {
    }
    return json != null ? json.toString() : "";
  }

  @Override
  public final String getEndpoint () {
    // apiKey is read here, so computeSignature must already have set it.
    return "/2/pagamentoAutorizado" + "?" + "apiKey=" + this.apiKey;
  }

  /**
   * Example: ticket T, udid U, brand isento and transaction X hash the string TUisentoX followed
   * by the WPS gateway password, or by nothing if there is no WPS garage. The SHA-1 hex result is
   * then lowercased with a pt-BR locale.
   */
  @Override
  public final void computeSignature () {
    int companyId = CardUtils.defaultValue;
    /*calcula a apiKey com o hash dos dados da transacao e da senha do gateway*/
    this.apiKey =
        DocumentUtils.sha1Hex(
                this.transaction.ticketNumber
                    + this.udid
                    + this.cardBrand
                    + this.transactionId
                    + (MBFrameworkEstacionamento.getInstance(this.context).getMBGaragemWPS()
                            != null
                        ? MBFrameworkEstacionamento
                            .getInstance(this.context)
                            .getMBGaragemWPS()
                            .getSenhaGateway()
                        : ""))
            .toLowerCase(new Locale("pt", "BR"));
  }

  @Override
  public final String getTransactionId () {
    return this.transactionId;
  }

  @Override
  public final void checkStatus (String responseBody, int httpStatus) throws ErroConexao, JSONException {
    JSONObject json = new JSONObject(responseBody);
    String message = "";
    if (!json.isNull("mensagem")) {
      message = json.getString("mensagem");
    }
    // Uses the same mapping as the card payment. Only 401, 500, 403 (as -422) and 404 throw, and
    // the body must parse as JSON first.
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
