/*
 * Fetches an order the same way as its parent and reuses its URL, GET method, headers and response
 * redaction, but parses the body straight into a ParkingPayment. Because it skips the parent's
 * statusPedidoValidacao check, statuses 4, 7, 9, 11 and 12 produce a result instead of an
 * ErroConexao.
 */
package br.com.ralratro.mbframeworkestacionamento.conexao;

import br.com.ralratro.mbframeworkestacionamento.ExtratoNeposActivity;
import br.com.ralratro.mbframeworkestacionamento.ReciboCallback;
import br.com.ralratro.mbframeworkestacionamento.modelo.ParkingPayment;

import org.json.JSONException;
import org.json.JSONObject;

public final class ExtratoPedidoRequest extends PedidoValidacaoRequest {
    public ExtratoPedidoRequest(ExtratoNeposActivity context,
                                ReciboCallback callback, String pedidoId) {
        super(context, callback, pedidoId);
    }

    @Override
    public final Object parseResponse(String resposta) throws JSONException {
        final JSONObject json = new JSONObject(resposta);
        return new ParkingPayment(json);
    }

    @Override
    public final String buildBody() {
        return new JSONObject().toString();
    }

    @Override
    public final String getRequestBody() {
        return getEndpoint();
    }
}
