/*
 * Fetches promotions for a ticket with a GET, built on AuthorizedRequest. The reply's promocoes
 * array becomes a list of PromocaoEstacionamentoLinkc objects, one per element, returned as
 * result.
 */
package br.com.ralratro.mbframeworkestacionamento.conexao;

import android.content.Context;

import br.com.ralratro.mbframeworkestacionamento.modelo.PromocaoEstacionamentoLinkc;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class PromotionsRequest extends AuthorizedRequest {

    public final String ticket;

    /**
     * The ticket goes into the query string without encoding.
     */
    public PromotionsRequest(Context context, RequestCallback call, String ticket) {
        super(context, call);
        this.ticket = ticket;
    }

    /**
     * Reports the endpoint path with its query, because a GET sends no body.
     */
    @Override
    public final String getRequestBody() {
        return getEndpoint();
    }

    @Override
    public final String getEndpoint() {
        return "/promocoes?ticket=" + ticket;
    }

    /**
     * Applies the parent's mapping first, then maps 500 to -500 if the parent did not throw.
     */
    @Override
    public final void checkStatus(String response, int statusCode) throws ErroConexao, JSONException {
        super.checkStatus(response, statusCode);

        if (statusCode == 500) {
            throw new ErroConexao(context, -500);
        }
    }

    /**
     * A missing or null promocoes gives an empty list, not an error. A body that is not a JSON
     * object throws and becomes -1001.
     */
    @Override
    public final Object parseResponse(String json) throws JSONException {
        JSONObject data = new JSONObject(json);

        List<PromocaoEstacionamentoLinkc> promotions = new ArrayList<>();

        if (!data.isNull("promocoes")) {
            JSONArray promotionsJson = data.getJSONArray("promocoes");

            for (int i = 0; i < promotionsJson.length(); i++) {
                JSONObject promotionJson = promotionsJson.getJSONObject(i);
                PromocaoEstacionamentoLinkc promotion = new PromocaoEstacionamentoLinkc(promotionJson);
                promotions.add(promotion);
            }
        }

        return promotions;
    }

    @Override
    public final String getMethod() {
        return "GET";
    }

    /**
     * Null body: writeBody would write nothing, and GET skips it anyway.
     */
    @Override
    public final String buildBody() {
        return null;
    }
}
