/*
 * Reports one earlier request to the metrics endpoint in a POST that nothing waits on. The
 * constructor copies that request's status code, request body and response text. buildBody adds
 * device model, app and framework versions, a type, uuid, ticket and two error fields. It runs on
 * its own single-thread executor with no callback, so no outcome is delivered back.
 */
package br.com.ralratro.mbframeworkestacionamento.conexao;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;

import br.com.ralratro.mbframeworkestacionamento.MBFrameworkEstacionamento;
import br.com.ralratro.mbframeworkestacionamento.R;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executors;

import org.json.JSONException;
import org.json.JSONObject;

public final class MetricsRequest extends ApiRequest {
    public final String type;
    public final String uuid;
    public final String appVersion;
    public final String frameworkVersion;
    public final String model;
    public final String ticket;

    /**
     * The status, parameters and response are copied from the reported request at construction;
     * later changes to that request do not appear here.
     */
    public final String statusCode2;
    public final String parameters;
    public String responseBody2;

    /**
     * Not set by the constructor, so callers assign them before execute. Otherwise labelError is
     * null and hasError is false.
     */
    public String labelError;
    public boolean hasError;


    public MetricsRequest(Context context, ApiRequest requestOriginal, String type, String uuid, String ticket) {
        // Each metric gets its own single-thread executor rather than the shared pool.
        super(context, Executors.newSingleThreadExecutor());

        this.type = type;
        this.uuid = uuid;
        this.ticket = ticket;

        statusCode2 = String.valueOf(requestOriginal.getStatusCode());
        parameters = requestOriginal.getRequestBody();
        responseBody2 = requestOriginal.getResponseBody();

        model = Build.MODEL;
        appVersion = getAppVersion();
        // Fixed framework version sent with every metric.
        frameworkVersion = "6.1";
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
    public final Map getHeaders() {
        Map<String, String> params = new HashMap<>();
        // Reads the tracking id from the framework singleton each time headers are built.
        params.put("Authorization", "Token " + MBFrameworkEstacionamento.getInstance(context).getTrackingId());
        params.put("Content-Type", "application/json");
        return params;
    }

    /**
     * JSONObject.put drops keys whose value is null, so a null labelError or app version leaves
     * that key out rather than sending null.
     */
    @Override
    public final String buildBody() throws JSONException {
        JSONObject json = new JSONObject();

        json.put("tipo", type);
        json.put("uuid", uuid);
        json.put("versao_do_aplicativo", appVersion);
        json.put("versao_do_framework", frameworkVersion);
        json.put("plataforma", "android");
        json.put("modelo_do_aparelho", model);
        json.put("ticket", ticket);
        json.put("parametros", parameters);
        json.put("status_code", statusCode2);
        json.put("resposta", responseBody2);
        json.put("label_erro", labelError);
        json.put("erro", hasError);

        return json.toString();
    }

    @Override
    public final String getEndpoint() {
        return "/api/v1/metricas";
    }

    @Override
    public final Object parseResponse(String json) {
        return null;
    }

    /**
     * Returns null if the package manager cannot find this app's own package name.
     */
    public final String getAppVersion() {
        String version = null;

        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            version = info.versionName;
        } catch (PackageManager.NameNotFoundException ignored) {}

        return version;
    }

}
