/*
 * Asks the gateway to create a PIX payment order for a ticket's unpaid fare and returns it as a
 * PaymentOrder. The constructor fixes udid, ticket and a udid-based transaction id, and reads
 * apiKeyId from the configured WPS garage, so one must be set before construction. The caller sets
 * document before execute. execute hashes ticket data and the gateway password into apiKey, which
 * the endpoint URL carries, before the superclass sends the nested JSON from buildBody.
 * checkStatus maps error statuses to negative ErroConexao codes, and getRequestBody re-serializes
 * the body without the customer and receipt data.
 */
package br.com.ralratro.mbframeworkestacionamento.conexao;

import android.content.Context;

import br.com.ralratro.mbframeworkestacionamento.MBFrameworkEstacionamento;
import br.com.ralratro.mbframeworkestacionamento.modelo.ParkingTicket2;
import br.com.ralratro.mbframeworkestacionamento.modelo.PaymentOrder;
import br.com.ralratro.mbframeworkestacionamento.modelo.PromocaoEstacionamentoWPS;
import br.com.ralratro.mbframeworkestacionamento.modelo.ResultadoValidacao;
import br.com.ralratro.mbframeworkestacionamento.util.CardUtils;
import br.com.ralratro.mbframeworkestacionamento.util.DocumentUtils;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class PixTicketRequest extends ApiRequest {

    public final String udid;
    public final String transactionId;
    public final ParkingTicket2 transaction;
    public final int apiKeyId;

    public String apiKey;
    /**
     * Sent as customer.document; org.json drops a key put with a null value, so an unset document
     * leaves customer as {}.
     */
    public String document;

    public int errorCode;


    public PixTicketRequest(final Context context,
                            final RequestCallback callback,
                            final ParkingTicket2 ticket,
                            final String udid) {
        super(context, callback);
        this.udid = udid;
        this.transaction = ticket;
        this.transactionId = CardUtils.buildTimestampToken(udid);
        this.apiKeyId = MBFrameworkEstacionamento.getInstance(context)
                .getMBGaragemWPS()
                .getApiKeyId();
    }

    @Override
    public final Object parseResponse(String paramsJson) throws JSONException {
        JSONObject json = new JSONObject(paramsJson);
        return new PaymentOrder(json);
    }

    @Override
    public final String getBaseUrl() {
        return getFallbackGatewayUrl();
    }

    @Override
    public final Map getHeaders() {
        HashMap headers = new HashMap();
        headers.put("Content-Type", "application/json");
        return headers;
    }

    @Override
    public final String getMethod() {
        return "POST";
    }

    @Override
    public final String buildBody() throws JSONException {

        int parkingId = MBFrameworkEstacionamento.getInstance(context).getGaragem();

        JSONObject params = new JSONObject();
        params.put("allowOverpayment", false);
        // The unpaid fare goes into "amount" as its raw value, with no adjustment for negative
        // amounts.
        params.put("amount", transaction.getUnpaidFare());

        JSONObject customer = new JSONObject().put("document", document);
        params.put("customer", customer);

        params.put("openField", "PIX");

        JSONObject payment = new JSONObject().put("type", "PIX");
        params.put("payment", payment);

        // sale is added only when there is a promotion or at least one note. Without a promotion
        // its id is null.
        JSONObject sale = new JSONObject();
        PromocaoEstacionamentoWPS promotion = transaction.promotion;
        if (promotion != null) {
            sale.put("id", promotion.getIdPromocao());
            params.put("sale", sale);
        } else {
            sale.put("id", JSONObject.NULL);
        }

        JSONArray receiptQrs = new JSONArray();
        if (transaction.notes != null && !transaction.notes.isEmpty()) {
            for (ResultadoValidacao r : transaction.notes) {
                String receiptQr = r.qrCode;
                receiptQrs.put(receiptQr);
            }
            // With promotion 7 and two notes, sale becomes {"id":7,"receipts":[q1,q2]}; with no
            // promotion and one note it becomes {"id":null,"receipts":[q1]}.
            sale.put("receipts", receiptQrs);
            params.put("sale", sale);
        }

        JSONObject ticket = new JSONObject();
        ticket.put("number", transaction.ticketNumber);
        ticket.put("parkingId", parkingId);
        params.put("ticket", ticket);


        params.put("transactionId", transactionId);
        params.put("udid", udid);

        // Undoes org.json's "\/" escaping so slashes reach the gateway unescaped.
        return params.toString().replace("\\/", "/");
    }

    @Override
    public final String getRequestBody() {
        String request = super.getRequestBody();
        JSONObject json = null;
        try {
            json = new JSONObject(request);
            json.remove("customer");
            // optJSONObject returns the nested object held by json, so removing "receipts" from it
            // changes json itself; a body that fails to parse yields "".
            if (json.optJSONObject("sale") != null) {
                json.optJSONObject("sale").remove("receipts");
            }
        } catch (Exception e) {
            json = null;
        }

        if (json != null) {
            return json.toString();
        } else {
            return "";
        }
    }

    @Override
    public final String getEndpoint() {
        // apiKey is only set in execute, so calling this earlier puts "null" in the URL.
        return "/2/transaction/ticket?apiKey=" + apiKey + "&apiKeyId=" + apiKeyId;
    }

    @Override
    public final void execute() {
        // This signature uses ticket number, udid, unpaid fare, transaction id and gateway
        // password, unlike the card request's field set.
        String beforeHash = transaction.ticketNumber +
                udid +
                String.valueOf(transaction.getUnpaidFare()) +
                transactionId +
                (MBFrameworkEstacionamento.getInstance(context).getMBGaragemWPS() != null ?
                        MBFrameworkEstacionamento.getInstance(context).getMBGaragemWPS().getSenhaGateway() : "");

        this.apiKey = DocumentUtils.sha1Hex(beforeHash).toLowerCase(new Locale("pt", "BR"));


        super.execute();
    }

    @Override
    public final void checkStatus(String resposta, int status) throws ErroConexao, JSONException {
        JSONObject json = new JSONObject(resposta);

        String msg = "";
        if (!json.isNull("mensagem")) {
            msg = json.getString("mensagem");
        }

        if (!json.isNull("errorCode")) {
            errorCode = json.getInt("errorCode");
        }

        // 400 and 403 both map to -422, 401, 404 and 500 to their negated values, and other
        // statuses pass without throwing.
        if (status == 400) {
            throw new ErroConexao(msg, -422);
        } else if (status == 401) {
            throw new ErroConexao(msg, -401);
        } else if (status == 403) {
            throw new ErroConexao(msg, -422);
        } else if (status == 404) {
            throw new ErroConexao(msg, -404);
        } else if (status == 500) {
            throw new ErroConexao(msg, -500);
        }
    }

}
