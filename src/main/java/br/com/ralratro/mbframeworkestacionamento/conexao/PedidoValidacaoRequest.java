/*
 * Queries a validation order by id with a GET to the backup gateway and builds a ParkingPayment
 * from the reply. Before filling the payment it checks statusPedidoValidacao and throws an
 * ErroConexao for a fixed set of statuses, while getResponseBody hands out a redacted copy of the
 * response JSON. Subclasses may replace the body, parsing and request-body methods, but the URL,
 * method, headers and response redaction are final.
 */
package br.com.ralratro.mbframeworkestacionamento.conexao;

import android.content.Context;

import br.com.ralratro.mbframeworkestacionamento.modelo.ParkingPayment;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class PedidoValidacaoRequest extends ApiRequest {
    public final String pedidoId;

    public PedidoValidacaoRequest(Context context, RequestCallback callback,
                                  String pedidoId) {
        super(context, callback);
        this.pedidoId = pedidoId;
    }

    @Override
    public final String getBaseUrl() {
        return getBackupGatewayUrl();
    }

    @Override
    public final String getEndpoint() {
        // The pedidoId goes into the path as it is, for example
        // "/Validacao/v1/ConsultarPedido/77".
        return "/Validacao/v1/ConsultarPedido/" + pedidoId;
    }

    @Override
    public final String getMethod() {
        return "GET";
    }

    @Override
    public String buildBody() {
        return new JSONObject().toString();
    }

    @Override
    public Object parseResponse(String resposta) throws ErroConexao, JSONException {
        final JSONObject json = new JSONObject(resposta);
        final ParkingPayment pedido = new ParkingPayment();
        if (!json.isNull("statusPedidoValidacao")) {
            // getInt throws JSONException when the field holds a value that is not numeric.
            final int status = json.getInt("statusPedidoValidacao");
            if (status == 4) {
                // The code-based constructor has no case for 4, 7, 9, 11 or 12. Each of these
                // statuses therefore carries the generic unexpected-error text, with the status
                // itself as the code.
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
        // Reached when the status is missing or null, and for any status other than the five
        // rejected ones.
        pedido.fromJson(json);
        return pedido;
    }

    @Override
    public final Map<String, String> getHeaders() {
        Map<String, String> headers = new HashMap<>();
        headers.put("Content-Type", "application/json");

        return headers;
    }

    @Override
    public String getRequestBody() {
        // Reports the endpoint path instead of the empty JSON body.
        return getEndpoint();
    }

    @Override
    public final String getResponseBody() {
        String responseBody = super.getResponseBody();
        JSONObject responseBodyJson;
        try {
            // Works on a fresh parse, so the removals never reach the parsed ParkingPayment. Any
            // parse failure, including a null body, returns an empty string.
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
            responseBodyJson = null;
        }

        return responseBodyJson != null ? responseBodyJson.toString() : "";
    }
}
