/*
 * Base for parking order requests sent by POST to the backup gateway, with only a JSON
 * content-type header and no authorization. Subtypes build the body. parseResponse here fails on
 * certain status codes, stores status and integrationId in fields, and returns the parsed
 * JSONObject for subtypes to wrap.
 */
package br.com.ralratro.mbframeworkestacionamento.conexao;

import android.app.Application;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class ParkingRequest extends ApiRequest {
  public String parkingId;
  public String mediaId;
  public String amount;
  public String document;
  public int status;
  public String integrationId;

  public ParkingRequest (Application context, RequestCallback callback) {
    super(context, callback);
  }

  @Override
  public Object parseResponse (String json) throws ErroConexao, JSONException {
    JSONObject resp = new JSONObject(json);
    // status is stored before the check, so it stays set even when an error is thrown. For
    // example, 7 throws ErroConexao with code 7, while 0 or 5 pass.
    if (!resp.isNull("status")) {
      this.status = resp.getInt("status");

      /*os status 4, 7, 9, 11 e 12 geram erro*/
      if (status == 4) {
        throw new ErroConexao(context, 4);
      } else if (status == 7) {
        throw new ErroConexao(context, 7);
      } else if (status == 9) {
        throw new ErroConexao(context, 9);
      } else if (status == 11) {
        throw new ErroConexao(context, 11);
      } else if (status == 12) {
        throw new ErroConexao(context, 12);
      }
    }

    if (!resp.isNull("identificacaoIntegracao")) {
      this.integrationId = resp.getString("identificacaoIntegracao");
    }

    return resp;
  }

  @Override
  public final String getBaseUrl () {
    return this.getBackupGatewayUrl();
  }

  @Override
  public final Map getHeaders () {
    Map headers = new HashMap();
    headers.put("Content-Type", "application/json");
    return headers;
  }

  @Override
  public final String getMethod () {
    return "POST";
  }

  /** recupera o body da requisicao sem o token e o documento */
  @Override
  public final String getRequestBody () {
    // Returns the body without the payment token and the document. A body that is not a JSON
    // object gives an empty string.
    String raw = super.getRequestBody();
    JSONObject json = null;
    try {
      json = new JSONObject(raw);
      json.remove("token");
      json.remove("document");
    } catch (Exception e) {
    }
    return json != null ? json.toString() : "";
  }

  /** recupera o body da resposta */
  @Override
  public final String getResponseBody () {
    // Re-serialises the reply through JSONObject, so a reply that is not a JSON object becomes an
    // empty string.
    String raw = super.getResponseBody();
    JSONObject json = null;
    try {
      json = new JSONObject(raw);
    } catch (Exception e) {
    }
    return json != null ? json.toString() : "";
  }

  @Override
  public final void checkStatus (String responseBody, int httpStatus) throws ErroConexao, JSONException {
    super.checkStatus(responseBody, httpStatus);
  }
}
