/*
 * Pays a parking stay by credit card through the authenticated gateway, so the inherited
 * getHeaders reuses a saved token or logs in before the request is sent. The caller sets the
 * public fields, and buildBody turns them into a permanencia_pagamento object. parseResponse
 * returns an active PermanenciaPagamento unless the return code signals a refusal. checkStatus
 * handles 422, 502 and 412 itself before falling back to the parent's checks. The body getters
 * return copies with the card, token and invoice fields removed.
 */
package br.com.ralratro.mbframeworkestacionamento.conexao;

import android.app.Application;

import br.com.ralratro.mbframeworkestacionamento.modelo.PermanenciaPagamento;
import br.com.ralratro.mbframeworkestacionamento.util.DocumentUtils;

import org.json.JSONException;
import org.json.JSONObject;

public final class CreditCardPaymentRequest extends AuthorizedRequest {
  public String transactionId;
  public String cardToken;
  public String consumerId;
  public String cardNumber;
  public String holderName;
  public String expiry;
  public String securityCode;
  public String brand;
  public boolean tokenize;
  public String document;

  public CreditCardPaymentRequest (Application context, RequestCallback callback) {
    super(context, callback);
  }

  @Override
  public final Object parseResponse (String json) throws ErroConexao, JSONException {
    JSONObject resp = new JSONObject(json);
    // A missing retorno_codigo is accepted. When present it is parsed as an integer and only 4 and
    // 6 pass, so for example 5 throws -422 carrying retorno_mensagem. A non-numeric code makes
    // parseInt throw NumberFormatException.
    if (!resp.isNull("retorno_codigo")) {
      int code = Integer.parseInt(resp.getString("retorno_codigo"));
      if (code != 4 && code != 6) {
        throw new ErroConexao(resp.getString("retorno_mensagem"), -422);
      }
    }
    PermanenciaPagamento ticket = new PermanenciaPagamento();
    ticket.loadFromJson(resp);
    ticket.ativo = true;
    return ticket;
  }

  @Override
  public final String getMethod () {
    return "POST";
  }

  /** gera o body do pagamento da permanencia */
  @Override
  public final String buildBody () throws JSONException {
    JSONObject ppObj = new JSONObject();
    ppObj.put("transacao", this.transactionId);
    JSONObject ccObj = new JSONObject();
    /*popula os dados do cartao*/
    if (this.cardToken != null && !this.cardToken.equals("")) {
      /*se o token foi informado usa-o ao inves de enviar o numero na mensagem*/
      ccObj.put("token", this.cardToken);
      JSONObject consumidorObj = new JSONObject();
      consumidorObj.put("id", this.consumerId);
      consumidorObj.put("nome", this.holderName);
      ccObj.put("consumidor", consumidorObj);
    } else {
      /*enviar dados do cartao*/
      ccObj.put("numero", this.cardNumber);
      ccObj.put("portador", this.holderName);
      ccObj.put("validade", this.expiry);
      ccObj.put("bandeira", this.brand);
      ccObj.put("tokeniza", this.tokenize);
      // With tokeniza true, the same consumidor object used by the token branch is added to the
      // card data.
      if (this.tokenize) {
        JSONObject consumidorObj = new JSONObject();
        consumidorObj.put("id", this.consumerId);
        consumidorObj.put("nome", this.holderName);
        ccObj.put("consumidor", consumidorObj);
      }
    }
    // The security code is sent in both branches, whether the card goes as a token or as full card
    // data.
    ccObj.put("codigo_seguranca", this.securityCode);
    ppObj.put("cartao_credito", ccObj);
    /*se o cpf ou cnpj foram informados usa-los para gerar a fatura*/
    if (this.document != null && !this.document.isEmpty()) {
      // The address, e-mail and name fields are sent as empty strings, so only the CPF or CNPJ
      // carries data.
      JSONObject enderecoObj = new JSONObject();
      enderecoObj.put("tipo", "");
      enderecoObj.put("nome", "");
      enderecoObj.put("numero", "");
      enderecoObj.put("complemento", "");
      enderecoObj.put("bairro", "");
      enderecoObj.put("cidade", "");
      enderecoObj.put("uf", "");
      enderecoObj.put("cep", "");
      JSONObject documentoObj = new JSONObject();
      documentoObj.put("email", "");
      documentoObj.put("logradouro", enderecoObj);
      JSONObject rpsObj = new JSONObject();
      // CNPJ is tested before CPF. A document that passes neither check aborts the build with
      // IllegalArgumentException rather than JSONException. A null or empty document skips the rps
      // block entirely.
      if (DocumentUtils.isValidCnpj(this.document)) {
        documentoObj.put("cnpj", this.document);
        documentoObj.put("razao_social", "");
        documentoObj.put("inscricao_municipal", "");
        documentoObj.put("inscricao_estadual", "");
        rpsObj.put("pessoa_juridica", documentoObj);
      } else if (DocumentUtils.isValidCpf(this.document)) {
        documentoObj.put("cpf", this.document);
        documentoObj.put("nome", "");
        rpsObj.put("pessoa_fisica", documentoObj);
      } else {
        throw new IllegalArgumentException("CPF ou CNPJ inválido");
      }
      ppObj.put("rps", rpsObj);
    }
    // consumerId is sent as the tag whichever card branch was taken.
    ppObj.put("tag", this.consumerId);
    JSONObject resultObj = new JSONObject();
    resultObj.put("permanencia_pagamento", ppObj);
    /*retorna a estrutura como string*/
    return resultObj.toString();
  }

  @Override
  public final String getRequestBody () {
    // Returns the body with cartao_credito and rps removed from permanencia_pagamento. A body that
    // is not JSON, or that lacks that object, gives an empty string.
    String raw = super.getRequestBody();
    JSONObject jsonObj = null;
    try {
      jsonObj = new JSONObject(raw);
      JSONObject requestJson = jsonObj.getJSONObject("permanencia_pagamento");
      requestJson.remove("cartao_credito");
      requestJson.remove("rps");
    } catch (Exception e) {
      jsonObj = null;
    }
    return jsonObj != null ? jsonObj.toString() : "";
  }

  @Override
  public final String getResponseBody () {
    String raw = super.getResponseBody();
    JSONObject jsonObj = null;
    try {
      jsonObj = new JSONObject(raw);
      // The removals apply to permanencia_pagamento if present, and otherwise to error. If neither
      // exists, they hit a throwaway object, and the body is returned re-serialised but otherwise
      // unchanged.
      JSONObject jsonObjOrProdOrError =
          !jsonObj.isNull("permanencia_pagamento")
              ? jsonObj.getJSONObject("permanencia_pagamento")
              : (!jsonObj.isNull("error") ? jsonObj.getJSONObject("error") : new JSONObject());
      jsonObjOrProdOrError.remove("cartao_credito_token");
      jsonObjOrProdOrError.remove("rps_numero");
      jsonObjOrProdOrError.remove("nfce_qrcode");
      jsonObjOrProdOrError.remove("nfce_chave_acesso");
    } catch (Exception e) {
      jsonObj = null;
    }
    return jsonObj != null ? jsonObj.toString() : "";
  }

  @Override
  public final String getEndpoint () {
    return "/permanencia_pagamentos";
  }

  @Override
  public final void checkStatus (String responseBody, int httpStatus) throws ErroConexao, JSONException {
    String message;
    // 422 takes its message from error.retorno_mensagem and 502 from the error string. 412 uses
    // the context-based message of ErroConexao. Any other status goes on to the parent's checks.
    if (httpStatus == 422) {
      JSONObject json = new JSONObject(responseBody);
      message = json.getJSONObject("error").getString("retorno_mensagem");
      throw new ErroConexao(message, -422);
    } else if (httpStatus == 502) {
      JSONObject json = new JSONObject(responseBody);
      message = json.getString("error");
      throw new ErroConexao(message, -502);
    } else if (httpStatus == 412) {
      throw new ErroConexao(this.context, -412);
    }
    super.checkStatus(responseBody, httpStatus);
  }
}
