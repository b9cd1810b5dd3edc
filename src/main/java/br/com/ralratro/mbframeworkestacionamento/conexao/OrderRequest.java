/*
 * Places a parking order on the backup gateway with payment method 4, relying on ParkingRequest
 * for the headers, the POST method and the status checks.
 */
package br.com.ralratro.mbframeworkestacionamento.conexao;

import android.app.Application;

import br.com.ralratro.mbframeworkestacionamento.modelo.MediaValidation;

import org.json.JSONException;
import org.json.JSONObject;

public final class OrderRequest extends ParkingRequest {
  public OrderRequest (Application context, RequestCallback callback) {
    super(context, callback);
  }

  @Override
  public final Object parseResponse (String json) throws ErroConexao, JSONException {
    // The parent throws on the error statuses and records integrationId before the JSON is wrapped
    // in a MediaValidation.
    JSONObject resp = (JSONObject) super.parseResponse(json);
    return new MediaValidation(resp);
  }

  @Override
  public final String buildBody () throws JSONException {
    JSONObject content = new JSONObject();
    content.put("idEstacionamento", this.parkingId);
    content.put("identificacaoMidia", this.mediaId);
    content.put("valorEstadia", this.amount);
    content.put("descricaoEstadia", "Estacionamento pago via aplicativo");
    content.put("document", document);
    // This request always sends payment method 4, while the token variant sends 1.
    content.put("formaPagamento", 4);
    return content.toString().replace("\\/", "/");
  }

  @Override
  public final String getEndpoint () {
    return "/Validacao/v1/IncluirPedido";
  }
}
