/*
 * Fetches promotions by GET from the gateway given by getFallbackGatewayUrl. The query carries an
 * api key, the garage id, an optional ticket and a comma-joined list of promotion types taken from
 * resources. Error replies are read as JSON so their mensagem text goes into ErroConexao. A
 * success reply is read as a JSON array of PromocaoEstacionamentoWPS.
 */
package br.com.ralratro.mbframeworkestacionamento.conexao;

import android.content.Context;

import br.com.ralratro.mbframeworkestacionamento.MBFrameworkEstacionamento;
import br.com.ralratro.mbframeworkestacionamento.R;
import br.com.ralratro.mbframeworkestacionamento.modelo.PromocaoEstacionamentoWPS;
import br.com.ralratro.mbframeworkestacionamento.util.CardUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class WpsPromotionsRequest extends ApiRequest {
    public final String ticket;
    public final String[] promotionTypes;
    public final String apiKey;

    public WpsPromotionsRequest(Context context, RequestCallback call, String ticket) {
        super(context, call);
        // Loaded once; the array's order sets the order of the types in the query.
        promotionTypes = context.getResources().getStringArray(R.array.tipos_promocao_estacionamento_wps);
        this.ticket = ticket;
        // Computed once at construction and placed in the query string.
        apiKey = CardUtils.getWpsGatewayHash(context);
    }

    @Override
    public final String getBaseUrl() {
        return getFallbackGatewayUrl();
    }

    @Override
    public final String getEndpoint() {
        // Read on every call, so getUrl uses the garage id the singleton holds at send time.
        int idGarage = MBFrameworkEstacionamento.getInstance(context).getGaragem();

        StringBuffer url = new StringBuffer();
        url.append("/2/promocoes");
        url.append("?");
        url.append("apiKey=");
        url.append(apiKey);
        url.append("&");
        url.append("idGaragem=");
        url.append(idGarage);

        // A null ticket leaves numeroTicket out of the query rather than sending it empty.
        if (ticket != null) {
            url.append("&");
            url.append("numeroTicket=");
            url.append(ticket);
        }

        url.append("&");
        url.append("tiposPromocao=");

        // Commas go only between items, e.g. {"A","B","C"} gives tiposPromocao=A,B,C; an empty
        // array leaves tiposPromocao empty. Values are not URL-encoded.
        for (int i = 0; i < promotionTypes.length; i++) {
            if (i > 0) {
                url.append(",");
            }
            url.append(promotionTypes[i]);
        }


        return url.toString();
    }

    /**
     * Replaces the base mapping. The error text must be a JSON object, or new JSONObject throws
     * and processRequest reports -1001; an empty message from a missing error stream takes that
     * path too. 403 is reported as -422, and the server's mensagem is passed instead of a Context.
     * Other statuses return normally and end up as -500.
     */
    @Override
    public final void checkStatus(String response, int statusCode) throws ErroConexao, JSONException {
        JSONObject json = new JSONObject(response);
        String responseLabel = "";

        if (!json.isNull("mensagem")) {
            responseLabel = json.getString("mensagem");
        }

        if (statusCode == 401) {
            throw new ErroConexao(responseLabel, -401);
        } else if(statusCode == 500) {
            throw new ErroConexao(responseLabel, -500);
        } else if (statusCode == 403) {
            throw new ErroConexao(responseLabel, -422);
        } else if (statusCode == 404) {
            throw new ErroConexao(responseLabel, -404);
        }
    }

    /**
     * The body must be a top-level JSON array; an object reply throws JSONException and is
     * reported as -1001.
     */
    @Override
    public final Object parseResponse(String json) throws JSONException {
        JSONArray promotions = new JSONArray(json);
        List<PromocaoEstacionamentoWPS> list = new ArrayList<>();

        for (int i = 0; i < promotions.length(); i++) {
            JSONObject promotion = promotions.getJSONObject(i);
            PromocaoEstacionamentoWPS ret = new PromocaoEstacionamentoWPS(promotion);
            list.add(ret);
        }

        return list;
    }

    @Override
    public final String getMethod() {
        return "GET";
    }

    @Override
    public final String buildBody() {
        return null;
    }
}
