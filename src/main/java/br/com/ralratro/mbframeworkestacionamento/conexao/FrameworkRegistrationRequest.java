/*
 * Registers the framework by POST to base_url_parkmonit with garage, token, platform, host process
 * name and a derived hash. The reply is not parsed, so success only means the server answered with
 * an accepted status.
 */
package br.com.ralratro.mbframeworkestacionamento.conexao;

import android.content.Context;

import br.com.ralratro.mbframeworkestacionamento.R;
import br.com.ralratro.mbframeworkestacionamento.util.DocumentUtils;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public final class FrameworkRegistrationRequest extends ApiRequest {
    public final String garage;
    public final String token;
    public final String processName;

    public FrameworkRegistrationRequest(Context context, RequestCallback call, String garage, String token) {
        super(context, call);

        this.garage = garage;
        this.token = token;
        // The application's process name, which by default is its package name; it is sent as host
        // and also folded into the hash.
        processName = context.getApplicationInfo().processName;
    }

    /**
     * Returns null; nothing from the response is kept as result.
     */
    @Override
    public final Object parseResponse(String json) {
        return null;
    }

    @Override
    public final String getBaseUrl() {
        return context.getString(R.string.base_url_parkmonit);
    }

    @Override
    public final String getMethod() {
        return "POST";
    }

    @Override
    public final String buildBody() throws JSONException {
        JSONObject json = new JSONObject();

        // Appended last to the concatenation, so the hash depends on a value that never appears in
        // the body.
        String separator = "HASH_SALT_PLACEHOLDER";
        String platform = "android";
        String uniqueString = garage + token + platform + processName + separator;
        // Short check value derived from the request data and the shared salt
        String platformHash = DocumentUtils.sha1Hex(uniqueString).substring(2, 8);
        // The hash is six characters, indexes 2 to 7 of the digest string; e.g. a digest starting
        // "a1b2c3d4" gives "b2c3d4". Keys are the Portuguese names the endpoint reads.
        json.put("garagem", garage).put("token", token).put("plataforma", platform).put("host", processName).put("hash", platformHash);

        return json.toString();
    }

    @Override
    public final String getEndpoint() {
        return "/api/v1/frameworks";
    }

    @Override
    public final Map getHeaders() {
        Map<String, String> params = new HashMap<>();
        params.put("Content-Type", "application/json");
        return params;
    }
}
