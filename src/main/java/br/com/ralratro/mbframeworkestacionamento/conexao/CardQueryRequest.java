/*
 * Looks up a tokenized card by id with a GET to the gateway from getBackupGatewayUrl. It copies
 * the tokenization id, number, token and brand from the JSON reply into public fields, which the
 * callback reads from the request.
 */
package br.com.ralratro.mbframeworkestacionamento.conexao;

import br.com.ralratro.mbframeworkestacionamento.NeposCartaoCallback;
import br.com.ralratro.mbframeworkestacionamento.PagarTicketNeposActivity;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public final class CardQueryRequest extends ApiRequest {
    public final String cardId;
    public String cardNumber;
    public String tokenizationId;
    public String cardToken;
    public String cardBrand;

    /**
     * The card id is appended to the endpoint path without encoding.
     */
    public CardQueryRequest(PagarTicketNeposActivity context, NeposCartaoCallback call, String cardId) {
        super(context, call);

        this.cardId = cardId;
    }

    @Override
    public final String getBaseUrl() {
        return getBackupGatewayUrl();
    }

    /**
     * Reports the endpoint path, because a GET sends no body.
     */
    @Override
    public final String getRequestBody() {
        return getEndpoint();
    }

    @Override
    public final String getEndpoint() {
        return "/Cartao/v1/ConsultarCartaoTokenizado/" + cardId;
    }

    /**
     * getString throws JSONException if any of the four keys is missing, reported as -1001; fields
     * assigned before the missing key keep their new values.
     */
    @Override
    public final Object parseResponse(String json) throws JSONException {
        JSONObject object = new JSONObject(json);
        tokenizationId = object.getString("tokenizationId");
        cardNumber = object.getString("number");
        cardToken = object.getString("token");
        cardBrand = object.getString("brand");
        return object;
    }

    @Override
    public final String getMethod() {
        return "GET";
    }

    @Override
    public final Map getHeaders() {
        Map<String, String> headers = new HashMap<>();
        headers.put("Content-Type", "application/json");
        return headers;
    }

    /**
     * Never sent, since sendRequest skips writing a body for GET.
     */
    @Override
    public final String buildBody() {
        JSONObject data = new JSONObject();
        return data.toString();
    }
}
