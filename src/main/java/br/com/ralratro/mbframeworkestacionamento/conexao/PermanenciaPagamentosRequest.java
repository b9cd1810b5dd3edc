/*
 * Fetches the stay payments registered for a tag with an authorized GET and returns them as a list
 * of PermanenciaPagamento. The response must be an object that holds a permanencia_pagamentos
 * array, and a missing key makes parsing throw JSONException.
 */
package br.com.ralratro.mbframeworkestacionamento.conexao;

import android.app.Application;

import br.com.ralratro.mbframeworkestacionamento.modelo.PermanenciaPagamento;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class PermanenciaPagamentosRequest extends AuthorizedRequest {
    public final String tag;

    public PermanenciaPagamentosRequest(Application context, RequestCallback callback, String tag) {
        super(context, callback);
        this.tag = tag;
    }

    @Override
    public final String buildBody() {
        // No body is sent with this GET.
        return null;
    }

    @Override
    public final Object parseResponse(String resposta) throws JSONException {
        final JSONObject json = new JSONObject(resposta);
        final JSONArray items = json.getJSONArray("permanencia_pagamentos");
        final ArrayList<PermanenciaPagamento> result =
                new ArrayList<>();

        for (int i = 0; i < items.length(); i++) {
            final JSONObject jso = items.getJSONObject(i);
            result.add(new PermanenciaPagamento(jso));
        }

        return result;
    }

    @Override
    public final String getMethod() {
        return "GET";
    }

    @Override
    public final String getEndpoint() {
        // Asks for up to 10000 items in a single page, and parseResponse reads only that page.
        return "/permanencia_pagamentos?tag=" + tag + "&per_page=10000";
    }
}
