/*
 * Builds and sends a card payment for a parking ticket's unpaid fare to the garage gateway. The
 * constructor fixes the ticket, device udid, holder name, local IP and a transaction id derived
 * from the udid. The caller then fills the public card fields before calling execute. execute
 * signs the request into apiKey, which the endpoint URL carries, and the superclass then sends the
 * body from buildBody. checkStatus turns HTTP errors into negative ErroConexao codes, and
 * parseResponse turns a successful reply into a fresh ParkingTicket2. getRequestBody and
 * getResponseBody re-serialize the superclass bodies with the card and holder fields taken out.
 */
package br.com.ralratro.mbframeworkestacionamento.conexao;

import android.content.Context;

import br.com.ralratro.mbframeworkestacionamento.MBFrameworkEstacionamento;
import br.com.ralratro.mbframeworkestacionamento.modelo.ParkingTicket2;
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

public class CardPaymentRequest2 extends ApiRequest {

    public final String transactionId;
    public final String ipAddress;
    public final ParkingTicket2 transaction;
    public final String udid;
    public final String holderName;
    /**
     * Copied from the response's "errorCode" in checkStatus when present; otherwise it keeps its
     * earlier value, starting at 0.
     */
    public int errorCode;
    /**
     * Filled by computeSignature and read by getEndpoint, so it stays null until execute has run.
     */
    public String apiKey;
    public int encryptCard;
    /**
     * cardBrand feeds both the body and the signature, so set it before execute; an unset field
     * concatenates as the text "null".
     */
    public String cardBrand;
    public String cardNumber;
    public String validity;
    public String securityCode;
    public String cpfCnpj;

    public CardPaymentRequest2(final Context context,
                               final RequestCallback callback,
                               ParkingTicket2 ticket,
                               final String udid,
                               final String cardHolderName) {
        super(context, callback);
        this.udid = udid;
        this.holderName = cardHolderName;
        this.transaction = ticket;
        this.ipAddress = CardUtils.getLocalIpAddress();
        // Built once per instance, so retries with the same object reuse the same id, and it is
        // part of both the body and the signature.
        this.transactionId = CardUtils.buildTimestampToken(udid);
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
    public String buildBody() throws JSONException {

        // The garage id comes from the framework singleton at body-build time, not from the
        // ticket.
        int parkingId = MBFrameworkEstacionamento.getInstance(context).getGaragem();

        JSONObject params = new JSONObject();
        params.put("bandeira", cardBrand);
        params.put("cartaoDeCredito", cardNumber);
        params.put("codigoDeSeguranca", securityCode);
        params.put("cpfCnpj", cpfCnpj);
        params.put("criptografarCartao", encryptCard);
        params.put("enderecoIp", ipAddress);
        params.put("idGaragem", parkingId);

        PromocaoEstacionamentoWPS promotion = transaction.promotion;
        // "idPromocao" is always present: the promotion's id, or an explicit JSON null when the
        // ticket has none.
        if (promotion != null) {
            params.put("idPromocao", promotion.getIdPromocao());
        } else {
            params.put("idPromocao", JSONObject.NULL);
        }

        params.put("idTransacao", transactionId);

        // A null notes list still sends "notas" as an empty array; each note contributes its
        // qrCode string in list order.
        JSONArray receiptQrs = new JSONArray();
        if (transaction.notes != null) {
            for (ResultadoValidacao r : transaction.notes) {
                String receiptQr = r.qrCode;
                receiptQrs.put(receiptQr);
            }
        }
        params.put("notas", receiptQrs);

        params.put("numeroTicket", transaction.ticketNumber);
        params.put("portador", holderName);
        params.put("udid", udid);
        params.put("validade", validity);
        // A negative unpaid fare is sent as the number 0, and any other value as its string form,
        // so -5 becomes 0 while 12.5 becomes "12.5".
        if (transaction.getUnpaidFare() < 0) {
            params.put("valor", 0);
        } else {
            params.put("valor", String.valueOf(transaction.getUnpaidFare()));
        }

        // org.json escapes "/" as "\/"; this undoes that so a QR such as "a/b" goes out as "a/b".
        return params.toString().replace("\\/", "/");
    }

    @Override
    public String getRequestBody() {
        // Re-parses the superclass body and drops the card, document, holder, validity and IP
        // keys; keys not present are ignored, and a body that fails to parse yields "".
        String request = super.getRequestBody();
        JSONObject json = null;
        try {
            json = new JSONObject(request);
            json.remove("bandeira");
            json.remove("cartaoDeCredito");
            json.remove("codigoDeSeguranca");
            json.remove("cpfCnpj");
            json.remove("portador");
            json.remove("validade");
            json.remove("cartaoCriptografado");
            json.remove("enderecoIp");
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
    public String getResponseBody() {
        // Same approach as getRequestBody, stripping card and holder keys from the reply; a
        // non-JSON reply gives "".
        String response = super.getResponseBody();
        JSONObject json = null;
        try {
            json = new JSONObject(response);
            json.remove("cartaoCriptografado");
            json.remove("portador");
            json.remove("cartaoMascarado");
            json.remove("cartaoCriptografado");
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
    public String getEndpoint() {
        return "/2/pagamento?apiKey=" + apiKey;
    }

    @Override
    public final void execute() {
        // The signature must be computed before super.execute because getEndpoint puts apiKey in
        // the URL.
        computeSignature();

        super.execute();
    }

    public void computeSignature() {
        // apiKey: hash dos dados da transação concatenados com a senha do gateway
        String beforeHash = transaction.ticketNumber +
                udid +
                ipAddress +
                cardBrand +
                holderName +
                transactionId + (MBFrameworkEstacionamento.getInstance(context).getMBGaragemWPS() != null ?
                MBFrameworkEstacionamento.getInstance(context).getMBGaragemWPS().getSenhaGateway() : "");
        this.apiKey = DocumentUtils.sha1Hex(beforeHash).toLowerCase(new Locale("pt", "BR"));
    }

    public String getTransactionId() {
        return this.transactionId;
    }

    @Override
    public void checkStatus(String resposta, int status) throws ErroConexao, JSONException {
        // The reply is parsed as JSON before the status is checked, so a non-JSON body throws
        // JSONException even on an error status.
        JSONObject json = new JSONObject(resposta);

        String msg = "";
        if (!json.isNull("mensagem")) {
            msg = json.getString("mensagem");
        }

        if (!json.isNull("errorCode")) {
            errorCode = json.getInt("errorCode");
        }

        // 401, 404 and 500 map to their negated values, 403 maps to -422, and any other status
        // returns without throwing.
        if (status == 401) {
            throw new ErroConexao(msg, -401);
        } else if (status == 500) {
            throw new ErroConexao(msg, -500);
        } else if (status == 403) {
            throw new ErroConexao(msg, -422);
        } else if (status == 404) {
            throw new ErroConexao(msg, -404);
        }
    }

    @Override
    public Object parseResponse(String paramsJson) throws ErroConexao, JSONException {
        JSONObject json = new JSONObject(paramsJson);

        // A top-level "ticketPago" of false fails with the server message, or with a context-built
        // message when there is none.
        if (json.has("ticketPago")) {
            boolean paidTicket = json.getBoolean("ticketPago");
            if (paidTicket == false) {
                if (!json.isNull("mensagem")) {
                    throw new ErroConexao(json.getString("mensagem"), -422);
                } else {
                    throw new ErroConexao(this.context, -422);
                }
            }
        }

        // A "pagamento" wrapper is unwrapped; any message inside it, or a missing "ticketPago", is
        // treated as a failure with code -422.
        if (json.has("pagamento")) {
            json = json.getJSONObject("pagamento");
            if (!json.isNull("mensagem")) {
                throw new ErroConexao(json.getString("mensagem"), -422);
            }

            if(!json.has("ticketPago")) {
                throw new ErroConexao(this.context, -422);
            }
        }

        ParkingTicket2 ticket = new ParkingTicket2();
        // Details load from the unwrapped object when there was a wrapper, otherwise from the
        // whole reply.
        ticket.loadDetails(json);

        return ticket;
    }
}
