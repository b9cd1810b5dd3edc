/*
 * Builds JSON POST requests with Volley and adds each one to a single request queue. Each public
 * create method picks the host, the path, and whether the body is an array or an object.
 * createRequest then attaches listeners that only log and a retry policy taken from the options.
 * The requests run asynchronously, and their outcome shows only in the logs. options and
 * logManager are static and start as null, so setOptions and setLogManager must both be called
 * before any create method; otherwise the first logging or retry-policy call throws a
 * NullPointerException.
 */
package tech.galvero.sdk.location;

import android.content.Context;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonArrayRequest;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.JsonRequest;
import com.android.volley.toolbox.Volley;

import org.json.JSONArray;
import org.json.JSONObject;

public class HTTPService {
    private static HTTPService instance;
    /**
     * Static, so it is shared with every instance and set apart from getInstance.
     */
    private static ZaptSDKOptions options;
    private static LogManager logManager;
    private Context context;
    private RequestQueue queue;

    protected HTTPService(Context context) {
        this.context = context;
        // One queue per instance. All requests from this instance go through it.
        this.queue = Volley.newRequestQueue(context);
    }

    public JsonRequest createInitializeSDKRequest(JSONArray config) {
        logManager.d("tech.galvero.sdk.HTTPService", "Sending initializeSDKRequest");
        // The configuration is posted as an array to the analytics host.
        return this.createRequest(analyticsUrl() + "/initializeSDK", config, null);
    }

    public JsonRequest createRangingRequest(JSONObject body) {
        logManager.d("tech.galvero.sdk.HTTPService", "Sending rangingRequest ");
        // format=jsonobj goes with the single-object body and format=array with the array body, so
        // each query matches the body shape sent.
        return this.createRequest(backendUrl() + "/publish?format=jsonobj", null, body);
    }

    public JsonRequest createRangingRequest(JSONArray body) {
        logManager.d("tech.galvero.sdk.HTTPService", "Sending rangingRequest ");
        return this.createRequest(backendUrl() + "/publish?format=array", body, null);
    }

    public JsonRequest createExitRegionRequest(JSONObject body) {
        logManager.d("tech.galvero.sdk.HTTPService", "Sending ExitRegionRequest ");
        return this.createRequest(analyticsUrl() + "/visitExit", null, body);
    }

    private JsonRequest createRequest(final String url, JSONArray arrayRequest, JSONObject jsonRequest) {

        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // An error that carries a status from 200 to 399 is treated as success and not
                // logged.
                if (error.networkResponse != null && error.networkResponse.statusCode >= 200 && error.networkResponse.statusCode < 400) {
                    return;
                }
                logManager.e("tech.galvero.sdk.HTTPService", "Error when sending HTTP request " + url, error);
                logManager.e("tech.galvero.sdk.HTTPService", "Error message: " + error.toString());
                error.printStackTrace(System.err);
            }
        };

        JsonRequest request = null;
        // If both bodies are given, the array wins. If both are null, an object request with a
        // null body is sent.
        if (arrayRequest != null) {
            request = new JsonArrayRequest(Request.Method.POST, url,
                    arrayRequest,
                    new Response.Listener<JSONArray>() {
                        @Override
                        public void onResponse(JSONArray response) {
                            logManager.d("tech.galvero.sdk.HTTPService", "Success sending request: " + url);
                        }
                    }, errorListener);
        } else {
            request = new JsonObjectRequest(Request.Method.POST, url,
                    jsonRequest,
                    new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response) {
                            logManager.d("tech.galvero.sdk.HTTPService", "Success sending request: " + url);
                        }
                    }, errorListener);
        }
        // The timeout from the options is in milliseconds. With Volley's default multiplier of 1,
        // a 5000 ms timeout becomes 10000 ms on the first retry, and the number of retries comes
        // from the options.
        request.setRetryPolicy(new DefaultRetryPolicy(options.getHttpTimeout(), options.getHttpRetries(),
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        this.queue.add(request);
        // The returned request is already queued, so callers can cancel it but must not add it
        // again.
        return request;
    }

    /**
     * The servers come from the settings (system properties) zapt.analyticsUrl and zapt.backendUrl,
     * by default the SDK's own hosts.
     */
    private static String analyticsUrl() {
        // The system property is read on every call, so changing it affects all later requests.
        return System.getProperty("zapt.analyticsUrl", "https://analytics.orbis.example");
    }

    private static String backendUrl() {
        return System.getProperty("zapt.backendUrl", "https://backend.orbis.example");
    }

    /**
     * The instance is created lazily, and the context from the first call is the one used for the
     * queue.
     */
    public static HTTPService getInstance(Context context) {
        if (instance == null) {
            instance = new HTTPService(context);
        }
        return instance;
    }

    protected static void setOptions(ZaptSDKOptions options) {
        HTTPService.options = options;
    }

    protected static void setLogManager(LogManager logManager) {
        HTTPService.logManager = logManager;
    }
}
