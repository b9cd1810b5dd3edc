/*
 * Requests an authentication token from the gateway with a POST that carries Basic credentials.
 * The result is an AuthToken built from the response's token and exp fields. It is delivered to
 * the RespostaHolder given at construction, which stores it in its array slot.
 */
package br.com.ralratro.mbframeworkestacionamento.conexao;

import android.content.Context;
import android.util.Base64;

import br.com.ralratro.mbframeworkestacionamento.MBFrameworkEstacionamento;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public final class LoginRequest extends ApiRequest {
    public LoginRequest(Context context, RespostaHolder respostaHolder) {
        super(context, respostaHolder);
    }

    @Override
    public final String getUrl() {
        // Builds the full URL directly from the gateway base and the fixed login path.
        return getGatewayUrl() + getEndpoint();
    }

    @Override
    public final String getBaseUrl() {
        return getGatewayUrl();
    }

    @Override
    public final String getEndpoint() {
        return "/auth/login";
    }

    @Override
    public final String getMethod() {
        return "POST";
    }

    @Override
    public final String buildBody() {
        return new JSONObject().toString();
    }

    @Override
    public final Object parseResponse(String resposta) throws JSONException {
        final JSONObject json = new JSONObject(resposta);
        // getString throws JSONException when either key is missing, so a response without token
        // or exp fails to parse.
        final String token = json.getString("token");
        final String exp = json.getString("exp");

        return new AuthToken(token, exp);
    }

    @Override
    public final Map<String, String> getHeaders() {
        String gatewayUsuario = MBFrameworkEstacionamento.getInstance(context).getMBGaragemLinkc().getUsuarioGateway();
        String gatewaySenha =
                MBFrameworkEstacionamento.getInstance(context).getMBGaragemLinkc().getSenhaGateway();

        // The credentials are joined as "user:password" and converted with the platform default
        // charset. NO_WRAP keeps the Base64 text on one line so that it is a valid header value.
        byte[] data = (gatewayUsuario + ":" + gatewaySenha).getBytes();
        String credentials = Base64.encodeToString(data, Base64.NO_WRAP);

        Map<String, String> headers = new HashMap<>();
        headers.put("Accept", "application/vnd.linkc.com.br; version=1");
        headers.put("Authorization", String.format("Basic %s", credentials));
        headers.put("Content-Type", "application/json");

        return headers;
    }
}
