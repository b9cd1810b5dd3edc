/*
 * Queries the stay of a ticket with an authorized GET and parses it into a ParkingPermanence. The
 * second constructor also attaches a promotion id and scanned invoice QR codes as query
 * parameters. checkStatus runs the parent check first and then throws an ErroConexao for any
 * status that gets past it.
 */
package br.com.ralratro.mbframeworkestacionamento.conexao;

import android.content.Context;
import android.net.Uri;

import br.com.ralratro.mbframeworkestacionamento.R;
import br.com.ralratro.mbframeworkestacionamento.modelo.ParkingPermanence;
import br.com.ralratro.mbframeworkestacionamento.modelo.QrCodeResult;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public final class PermanenciaRequest extends AuthorizedRequest {
    public final String ticket;
    public final int promocaoId;
    public final ArrayList<QrCodeResult> notas;

    public PermanenciaRequest(Context context, RequestCallback callback, String ticket) {
        super(context, callback);
        this.ticket = ticket;
        // Zero and null stand for no promotion and no notes, and getEndpoint uses them to choose
        // the short query form.
        this.promocaoId = 0;
        this.notas = null;
    }

    public PermanenciaRequest(RequestCallback callback, Context context, String ticket, int idPromocao,
                              ArrayList<QrCodeResult> notas) {
        super(context, callback);
        this.ticket = ticket;
        this.promocaoId = idPromocao;
        this.notas = notas;
    }

    @Override
    public final String buildBody() {
        return null;
    }

    @Override
    public final Object parseResponse(String resposta) throws JSONException {
        final JSONObject json = new JSONObject(resposta);
        return new ParkingPermanence(json);
    }

    @Override
    public final String getMethod() {
        return "GET";
    }

    @Override
    public final String getRequestBody() {
        return getEndpoint();
    }

    @Override
    public final String getEndpoint() {
        // Plain concatenation such as "/permanencias?ticket=ABC", used only when neither extra is
        // present.
        if (promocaoId == 0 && notas == null) {
            return "/permanencias?ticket=" + ticket;
        }
        // The builder encodes each query value and keeps repeated keys, so two notes become two
        // notas[] parameters in order. An empty notes list with no promotion still takes this path
        // but adds only the ticket.
        Uri.Builder builder = new Uri.Builder();
        builder.appendPath("permanencias");
        builder.appendQueryParameter("ticket", ticket);
        if (promocaoId != 0) {
            builder.appendQueryParameter("promocao_id", String.valueOf(promocaoId));
        }
        if (notas != null && !notas.isEmpty()){
            for (QrCodeResult result: notas){
                builder.appendQueryParameter("notas[]", result.qrCode);
            }
        }
        return builder.toString();
    }

    @Override
    public final void checkStatus(String resposta, int statusCode) throws ErroConexao, JSONException {
        super.checkStatus(resposta, statusCode);

        // Status 500 gets the code-based unexpected-error text, and any other status gets the
        // ticket-query message; both use code -500.
        if (statusCode == 500) throw new ErroConexao(context, -500);
        throw new ErroConexao(context.getString(R.string.mb_erro_conexao_consultar_ticket), -500);
    }

}
