/*
 * Looks up a parking stay by ticket with a GET to the backup gateway, building the path from the
 * configured parking id and the ticket. A successful body becomes a ParkingSession. When a status
 * is rejected, checkStatus turns 204 or 404 into a not-found error and every other status into a
 * generic ticket-query error.
 */
package br.com.ralratro.mbframeworkestacionamento.conexao;

import android.content.Context;

import br.com.ralratro.mbframeworkestacionamento.MBFrameworkEstacionamento;
import br.com.ralratro.mbframeworkestacionamento.R;
import br.com.ralratro.mbframeworkestacionamento.modelo.ParkingSession;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public final class EstadiaRequest extends ApiRequest {
    public final String ticket;
    public final String idEstacionamento;

    public EstadiaRequest(Context context,
                   RequestCallback callback, String ticket) {
        super(context, callback);
        this.ticket = ticket;
        // Read once from the framework singleton at construction, so changing the configured
        // parking id later does not affect a request that already exists.
        this.idEstacionamento =
                MBFrameworkEstacionamento.getInstance(context).getMBGaragemNepos().getIdEstacionamento();
    }

    @Override
    public final String getBaseUrl() {
        return getBackupGatewayUrl();
    }

    @Override
    public final String getEndpoint() {
        // Parking "12" and ticket "ABC" give "/Estadia/v1/12/ABC"; both parts are concatenated as
        // they are.
        return "/Estadia/v1/" + idEstacionamento + "/" + ticket;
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
        return new ParkingSession(json);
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
    public final void checkStatus(String resposta, int statusCode) throws ErroConexao {
        // Every path throws: an empty 204 or a 404 both mean the ticket was not found, with code
        // -404, and any other status maps to -500 with the ticket-query message.
        if (statusCode == 204 || statusCode == 404)
            throw new ErroConexao(context.getString(R.string.mb_erro_conexao_ticket_nao_encontrado),
                    -404);
        throw new ErroConexao(context.getString(R.string.mb_erro_conexao_consultar_ticket),
                -500);
    }
}
