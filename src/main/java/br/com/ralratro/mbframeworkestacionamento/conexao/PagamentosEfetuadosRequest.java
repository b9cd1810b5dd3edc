/*
 * Lists the payments made by a device, identified by its udid, with a GET to the fallback gateway,
 * and returns them as ParkingTicket objects. The constructor chosen decides the filtering. The
 * plain callback variant keeps only fully synced payments, the WPS callback variant keeps all of
 * them, and the Pix variant adds an idTransacao query parameter and keeps whatever the server
 * returns.
 */
package br.com.ralratro.mbframeworkestacionamento.conexao;

import android.content.Context;

import br.com.ralratro.mbframeworkestacionamento.PagarTicketWPSCallback;
import br.com.ralratro.mbframeworkestacionamento.PagamentoPixFragment;
import br.com.ralratro.mbframeworkestacionamento.modelo.ParkingTicket;
import br.com.ralratro.mbframeworkestacionamento.util.CardUtils;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class PagamentosEfetuadosRequest extends ApiRequest {
    public final String udid;
    public final boolean incluirTodos;
    /**
     * Null in the first two constructors. When it is set, it is sent as a query parameter and it
     * also turns off the status filter in parseResponse.
     */
    public String idTransacao;

    public PagamentosEfetuadosRequest(
            Context context, RequestCallback callback, String udid) {
        super(context, callback);
        this.udid = udid;
        this.incluirTodos = false;
    }

    public PagamentosEfetuadosRequest(
            Context context, PagarTicketWPSCallback callback, String udid) {
        super(context, callback);
        this.udid = udid;
        this.idTransacao = null;
        this.incluirTodos = true;
    }

    public PagamentosEfetuadosRequest(Context context, PagamentoPixFragment callback,
                                      String udid, String idTransacao) {
        super(context, callback);
        this.udid = udid;
        this.idTransacao = idTransacao;
        this.incluirTodos = false;
    }

    @Override
    public final String getBaseUrl() {
        return getFallbackGatewayUrl();
    }

    @Override
    public final String getEndpoint() {
        String url = "/2/pagamentosEfetuados" + "?udid=" + udid;
        // The apiKey is derived from the udid by CardUtils, so it changes whenever the udid
        // changes.
        url += "&apiKey=" + CardUtils.hashWpsKey(context, udid);
        if (idTransacao != null) {
            url += "&idTransacao=" + idTransacao;
        }

        return url;
    }

    @Override
    public final String getMethod() {
        return "GET";
    }

    @Override
    public final String buildBody() {
        // No body is sent with this GET.
        return null;
    }

    /**
     * Sem idTransacao e sem incluirTodos, mantem apenas os pagamentos PAID_AND_SYNC
     */
    @Override
    public final Object parseResponse(String resposta) throws JSONException {
        final JSONArray json = new JSONArray(resposta);
        final ArrayList<ParkingTicket> result = new ArrayList<>();

        for (int i = 0; i < json.length(); i++) {
            final JSONObject jso = json.getJSONObject(i);
            ParkingTicket parkingTicket = new ParkingTicket(jso);
            // Three entries, one of them with a status other than PAID_AND_SYNC, give two tickets
            // when this filter applies and three otherwise.
            if (idTransacao == null && !incluirTodos) {
                if (parkingTicket.status.equals("PAID_AND_SYNC")) {
                    result.add(parkingTicket);
                }
            } else {
                result.add(parkingTicket);

            }
        }

        return result;
    }

}
