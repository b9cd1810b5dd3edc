/*
 * Places a parking order paid with a stored card token. It sends the same fields as the plain
 * order plus the token and payment method 1, to a separate endpoint.
 */
package br.com.ralratro.mbframeworkestacionamento.conexao;

import android.app.Application;

import org.json.JSONException;
import org.json.JSONObject;

public final class TokenOrderRequest extends ParkingRequest {
  public String token;

  public TokenOrderRequest (Application context, RequestCallback callback) {
    super(context, callback);
  }

  @Override
  public final String buildBody () throws JSONException {
    JSONObject content = new JSONObject();
    content.put("idEstacionamento", this.parkingId);
    content.put("identificacaoMidia", this.mediaId);
    content.put("valorEstadia", this.amount);
    content.put("descricaoEstadia", "Estacionamento pago via aplicativo");
    content.put("document", document);
    /*pagamento por token*/
    content.put("token", token);
    // If token is null, org.json leaves that key out of the body. ParkingRequest also strips token
    // from the request body copy it returns.
    content.put("formaPagamento", 1);
    return content.toString().replace("\\/", "/");
  }

  @Override
  public final String getEndpoint () {
    return "/Validacao/v1/IncluirPedidoComToken";
  }
}
