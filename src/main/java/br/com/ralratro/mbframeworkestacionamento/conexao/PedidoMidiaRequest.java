/*
 * Looks up a validation order by a media identifier for the configured parking, with a GET to the
 * backup gateway, and parses it into a ParkingPayment. While parsing, it also records
 * identificacaoIntegracao on the request itself, so callers can read that value from the request
 * object after a success. getResponseBody returns a copy of the response with the payer document,
 * card brand, authorization code and receipt numbering removed.
 */
package br.com.ralratro.mbframeworkestacionamento.conexao;

import android.content.Context;

import br.com.ralratro.mbframeworkestacionamento.MBFrameworkEstacionamento;
import br.com.ralratro.mbframeworkestacionamento.modelo.ParkingPayment;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public final class PedidoMidiaRequest extends ApiRequest {
    public final String idEstacionamento;
    public final String midia;

    /**
     * Stays null unless parseResponse ran on a body where this key is present and not null.
     */
    public String identificacaoIntegracao;

    public PedidoMidiaRequest(Context context, RequestCallback callback, String midia) {
        super(context, callback);
        this.midia = midia;
        idEstacionamento =
                MBFrameworkEstacionamento.getInstance(context).getMBGaragemNepos().getIdEstacionamento();
    }

    @Override
    public final String getBaseUrl() {
        return getBackupGatewayUrl();
    }

    @Override
    public final String getEndpoint() {
        // The media comes first and the parking id second, for example
        // "/Validacao/v1/ConsultarPedidoPorMidia/M1/12".
        return "/Validacao/v1/ConsultarPedidoPorMidia/" + midia + "/" + idEstacionamento;
    }

    @Override
    public final String getMethod() {
        return "GET";
    }

    @Override
    public final String buildBody() {
        return new JSONObject().toString();
    }

    @Override
    public final Object parseResponse(String resposta) throws JSONException {
        final JSONObject json = new JSONObject(resposta);

        if (!json.isNull("identificacaoIntegracao")) {
            // This is set before ParkingPayment is built, so the value is kept even if that
            // construction then throws.
            identificacaoIntegracao = json.getString("identificacaoIntegracao");
        }

        return new ParkingPayment(json);
    }

    @Override
    public final Map<String, String> getHeaders() {
        Map<String, String> headers = new HashMap<>();
        headers.put("Content-Type", "application/json");

        return headers;
    }

    @Override
    public final String getRequestBody() {
        // Reports the endpoint path instead of buildBody's empty JSON object.
        return getEndpoint();
    }

    @Override
    public final String getResponseBody() {
        String responseBody = super.getResponseBody();
        JSONObject responseBodyJson;
        try {
            // Works on a fresh parse of the text, so the removals below change only the returned
            // string and not the result parseResponse produced.
            responseBodyJson = new JSONObject(responseBody);

            if (!responseBodyJson.isNull("transacao")) {
                JSONObject transacao = responseBodyJson.getJSONObject("transacao");
                transacao.remove("documentoTomador");

                if (!transacao.isNull("formaPagamento")) {
                    JSONObject formaPagamento = transacao.getJSONObject("formaPagamento");
                    formaPagamento.remove("bandeira");
                    formaPagamento.remove("codAutorizacao");
                }

                if (!transacao.isNull("recibo")) {
                    JSONObject recibo = transacao.getJSONObject("recibo");
                    recibo.remove("numeroControleRecibo");
                    recibo.remove("numeroRecibo");
                    recibo.remove("serieRecibo");
                }

            }
        } catch (Exception e) {
            // Any failure, including a null or non-JSON body, gives an empty string rather than
            // the unredacted text.
            responseBodyJson = null;
        }

        return responseBodyJson != null ? responseBodyJson.toString() : "";

    }
}
