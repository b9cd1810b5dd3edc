/*
 * Asks the gateway, by POST, for a card tokenization session for the current parking id. The JSON
 * reply's tokenizationId and url are stored in public fields, which the callback reads from the
 * request.
 */
package br.com.ralratro.mbframeworkestacionamento.conexao;

import br.com.ralratro.mbframeworkestacionamento.MBFrameworkEstacionamento;
import br.com.ralratro.mbframeworkestacionamento.NeposTokenCallback;
import br.com.ralratro.mbframeworkestacionamento.PagarTicketNeposActivity;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public final class TokenizationRequest extends ApiRequest {
    public final String parkingId;
    public String tokenizationId;
    public String url;

    public TokenizationRequest(PagarTicketNeposActivity context, NeposTokenCallback call) {
        super(context, call);

        // Read once at construction from the framework singleton's config; a later change is not
        // picked up by this instance.
        parkingId = MBFrameworkEstacionamento.getInstance(context).getMBGaragemNepos().getIdEstacionamento();
    }

    @Override
    public final String getBaseUrl() {
        return getBackupGatewayUrl();
    }

    /**
     * Reports the endpoint path instead of the JSON body; writeBody still records the real body in
     * requestBody, but this override decides what getRequestBody returns.
     */
    @Override
    public final String getRequestBody() {
        return "/Cartao/v1/SolicitarToken";
    }

    @Override
    public final String getEndpoint() {
        return "/Cartao/v1/SolicitarToken";
    }

    /**
     * getString throws if either key is missing, which processRequest reports as -1001.
     */
    @Override
    public final Object parseResponse(String json) throws JSONException {
        JSONObject object = new JSONObject(json);
        tokenizationId = object.getString("tokenizationId");
        url = object.getString("url");
        return object;
    }

    @Override
    public final String getMethod() {
        return "POST";
    }

    @Override
    public final Map getHeaders() {
        Map<String, String> headers = new HashMap<>();
        headers.put("Content-Type", "application/json");
        return headers;
    }

    @Override
    public final String buildBody() throws JSONException {
        JSONObject data = new JSONObject();
        data.put("RedirectUrl", "https://www.redirect.example/");
        data.put("IdEstacionamento", parkingId);

        return data.toString().replace("\\/", "/");
    }
}
