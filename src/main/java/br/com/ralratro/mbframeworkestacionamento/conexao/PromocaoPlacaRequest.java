/*
 * Validates a promotion against a vehicle plate rather than a ticket number. It reuses
 * TicketValidacaoRequest's fallback gateway, apiKey, response parsing and status handling. The
 * POST body carries the garage id, an optional promotion id, the accepted promotion types, the
 * invoice QR codes, the udid and the plate. The inherited final getRequestBody strips the plate
 * from the request text, and getResponseBody here strips the plate and the masked card from the
 * response text.
 */
package br.com.ralratro.mbframeworkestacionamento.conexao;

import android.content.Context;

import br.com.ralratro.mbframeworkestacionamento.modelo.ParkingTicket2;
import br.com.ralratro.mbframeworkestacionamento.modelo.ResultadoValidacao;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class PromocaoPlacaRequest extends TicketValidacaoRequest {
    public PromocaoPlacaRequest(Context context, RequestCallback callback, ParkingTicket2 ticket,
                                String udid) {
        super(context, callback, ticket, udid);
    }

    @Override
    public final String getEndpoint() {
        return "/2/placa" + "?apiKey=" + this.apiKey;
    }

    @Override
    public final String getMethod() {
        return "POST";
    }

    @Override
    public final String buildBody() throws JSONException {
        final JSONObject json = new JSONObject();
        json.put("idGaragem", idGaragem);

        if (ticket.promotion != null) {
            json.put("idPromocao", ticket.promotion.getIdPromocao());
        } else {
            // An explicit JSON null keeps the idPromocao key in the body when no promotion is
            // chosen.
            json.put("idPromocao", JSONObject.NULL);
        }

        JSONArray tiposPromocao = new JSONArray();
        tiposPromocao.put("SIMPLE");
        tiposPromocao.put("CUPOM");
        json.put("tiposPromocao", tiposPromocao);

        JSONArray notas = new JSONArray();
        if (ticket.notes != null) {
            for (ResultadoValidacao nota : ticket.notes) {
                notas.put(nota.qrCode);
            }
        }
        // A null notes list still sends an empty array.
        json.put("notas", notas);

        json.put("udid", udid);

        json.put("placa", ticket.plate);

        // JSONObject.toString escapes forward slashes as "\/", so this puts back plain slashes in
        // values such as QR codes.
        return json.toString().replace("\\/", "/");
    }

    @Override
    public final Map<String, String> getHeaders() {
        Map<String, String> headers = new HashMap<>();
        headers.put("Content-Type", "application/json");

        return headers;
    }

    @Override
    public final String getResponseBody() {
        String responseBody = super.getResponseBody();
        JSONObject jsonbd;
        try {
            jsonbd = new JSONObject(responseBody);
            jsonbd.remove("placa");
            jsonbd.remove("cartaoMascarado");

        } catch (Exception e) {
            // Any parse failure returns an empty string rather than the unredacted body.
            jsonbd = null;
        }

        return jsonbd != null ? jsonbd.toString() : "";
    }
}
