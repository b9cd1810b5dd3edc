/*
 * Validates a parking ticket, together with any chosen promotion and invoice QR codes, by POSTing
 * to the fallback gateway with an apiKey derived from the udid. A successful response is checked
 * for ticketValido and errorCode before it becomes a ParkingTicket2 with its notes. A failing
 * status goes through checkStatus, which always throws an ErroConexao, chosen first by a list of
 * fatal error codes and then by HTTP status. Subclasses can change the endpoint, method, body and
 * headers but share the parsing and status handling.
 */
package br.com.ralratro.mbframeworkestacionamento.conexao;

import android.content.Context;

import br.com.ralratro.mbframeworkestacionamento.MBFrameworkEstacionamento;
import br.com.ralratro.mbframeworkestacionamento.R;
import br.com.ralratro.mbframeworkestacionamento.modelo.ParkingTicket2;
import br.com.ralratro.mbframeworkestacionamento.modelo.ResultadoValidacao;
import br.com.ralratro.mbframeworkestacionamento.util.CardUtils;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TicketValidacaoRequest extends ApiRequest {
    public final ParkingTicket2 ticket;
    public final String udid;
    /**
     * Computed once from the udid at construction and reused by each endpoint, including
     * PromocaoPlacaRequest's.
     */
    public final String apiKey;
    /**
     * Read from the framework singleton at construction, so later changes to the configured garage
     * do not affect this request.
     */
    public final int idGaragem;

    public TicketValidacaoRequest(Context context, RequestCallback callback,
                                  ParkingTicket2 ticket,
                                  String udid) {
        super(context, callback);
        this.ticket = ticket;
        this.udid = udid;
        this.apiKey = CardUtils.hashWpsKey(context, udid);
        idGaragem = MBFrameworkEstacionamento.getInstance(context).getGaragem();
    }

    @Override
    public final String getBaseUrl() {
        return getFallbackGatewayUrl();
    }

    @Override
    public String getEndpoint() {
        return "/2/ticket" + "?apiKey=" + apiKey;
    }

    @Override
    public String getMethod() {
        return "POST";
    }

    @Override
    public String buildBody() throws JSONException {
        final JSONObject json = new JSONObject();
        json.put("idGaragem", idGaragem);

        if (ticket.promotion != null) {
            json.put("idPromocao", ticket.promotion.getIdPromocao());
        } else {
            // Sent as an explicit JSON null when no promotion is set, so the key is always
            // present.
            json.put("idPromocao", JSONObject.NULL);
        }

        JSONArray tiposPromocao = new JSONArray();
        tiposPromocao.put("SIMPLE");
        tiposPromocao.put("CUPOM");
        json.put("tiposPromocao", tiposPromocao);

        JSONArray notas = new JSONArray();
        // A null notes list still sends an empty array rather than leaving the key out.
        if (ticket.notes != null) {
            for (ResultadoValidacao nota : ticket.notes) {
                notas.put(nota.qrCode);
            }
        }
        json.put("notas", notas);

        json.put("numeroTicket", ticket.ticketNumber);

        json.put("udid", udid);

        // Undoes the "\/" escaping that JSONObject.toString applies to slashes.
        return json.toString().replace("\\/", "/");
    }

    @Override
    public final Object parseResponse(String resposta) throws ErroConexao, JSONException {
        final JSONObject json = new JSONObject(resposta);

        String mensagem = "";

        if (!json.isNull("mensagem")) {
            mensagem = json.getString("mensagem");
        }

        // getBoolean throws JSONException when ticketValido is missing. A false value is rejected
        // before errorCode is examined, using the server's mensagemValidacao when present and
        // otherwise the code-based unexpected-error text for -422.
        if (!json.getBoolean("ticketValido")) {
            if (!json.isNull("mensagemValidacao"))
                throw new ErroConexao(json.getString("mensagemValidacao"),
                        -422);
            else
                throw new ErroConexao(context, -422);
        }

        // A ticket marked valid can still fail here: any non-zero errorCode throws with the
        // general mensagem, which is empty when the response has none.
        if (!json.isNull("errorCode") && json.getInt("errorCode") != 0) {
            throw new ErroConexao(mensagem, -422);
        }

        ParkingTicket2 retorno = new ParkingTicket2(json);

        ArrayList<ResultadoValidacao> notas = new ArrayList<>();
        if (!json.isNull("notas")) {
            final JSONArray notasArray = json.getJSONArray("notas");

            for (int i = 0; i < notasArray.length(); i++) {
                notas.add(new ResultadoValidacao(notasArray.getJSONObject(i)));
            }
        }
        // The notes are always replaced by the list parsed here, which is empty when the response
        // has no notas.
        retorno.notes = notas;

        // mantem o titulo da promocao enviada quando a resposta traz a mesma promocao
        if ((ticket.promotion != null) && (retorno.promotion != null)
                && (ticket.promotion.getIdPromocao() == retorno.promotion.getIdPromocao())) {
            retorno.promotion.setTitulo(ticket.promotion.getTitulo());
        }

        return retorno;
    }

    @Override
    public Map<String, String> getHeaders() {
        Map<String, String> headers = new HashMap<>();
        headers.put("Content-Type", "application/json");

        return headers;
    }

    /**
     * Remove a placa do corpo da requisicao
     *
     * @return JSON Body
     */
    @Override
    public final String getRequestBody() {
        // Drops the plate key from the parent's request text. Null or non-JSON text gives an empty
        // string.
        String requestBody = super.getRequestBody();
        JSONObject jsonbd;
        try {
            jsonbd = new JSONObject(requestBody);
            jsonbd.remove("placa");

        } catch (Exception e) {
            jsonbd = null;
        }

        return jsonbd != null ? jsonbd.toString() : "";
    }

    /**
     * Remove dados confidenciais do corpo da resposta
     *
     * @return JSON Body
     */
    @Override
    public String getResponseBody() {
        // Drops the plate and masked card from a fresh parse of the response text, and gives an
        // empty string on any parse failure.
        String responseBody = super.getResponseBody();
        JSONObject jsonbd;
        try {
            jsonbd = new JSONObject(responseBody);
            jsonbd.remove("placa");
            jsonbd.remove("cartaoMascarado");

        } catch (Exception e) {
            jsonbd = null;
        }

        return jsonbd != null ? jsonbd.toString() : "";
    }

    @Override
    public final void checkStatus(String resposta, int statusCode) throws ErroConexao,
            JSONException {
        // The error body is parsed as JSON, so a body that is not JSON makes this throw
        // JSONException instead of an ErroConexao.
        final JSONObject json = new JSONObject(resposta);
        String mensagem = "";

        // Any errorCode in this list is treated as fatal, whatever the HTTP status.
        ArrayList<Integer> listaErrosFatais = new ArrayList<Integer>() {{
            add(30);
            add(27);
            add(45);
            add(37);
            add(38);
            add(33);
            add(31);
            add(28);
            add(7);
            add(39);
        }};
        boolean erroFatal = false;

        if (!json.isNull("errorCode")) {
            int errorCode = json.getInt("errorCode");

            for (Integer item : listaErrosFatais) {
                if (errorCode == item) {
                    erroFatal = true;
                    break;
                }
            }
        }

        if (!json.isNull("mensagem")) {
            mensagem = json.getString("mensagem");
        }

        // For example, errorCode 27 with HTTP 400 throws code -1003, not -400, because the fatal
        // check comes first.
        if (erroFatal) {
            throw new ErroConexao(mensagem, -1003);
        }

        switch (statusCode) {
            case HttpURLConnection.HTTP_UNAUTHORIZED:
                throw new ErroConexao(mensagem, -401);
            case HttpURLConnection.HTTP_BAD_REQUEST:
                throw new ErroConexao(mensagem, -400);
            case HttpURLConnection.HTTP_FORBIDDEN:
                // A 403 is reported with -422, the same code parseResponse uses for invalid
                // tickets.
                throw new ErroConexao(mensagem, -422);
            case HttpURLConnection.HTTP_NOT_FOUND:
                throw new ErroConexao(mensagem, -404);
        }

        // Any other status, including 5xx, gets the generic ticket-query message with code -500.
        throw new ErroConexao(context.getString(R.string.mb_erro_conexao_consultar_ticket),
                -500);
    }
}
