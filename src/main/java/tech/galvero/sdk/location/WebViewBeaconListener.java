/*
 * For each scan, turns the beacons into a JSON array of objects with uuid, major, minor, average
 * RSSI as rssi, distance as accuracy, txPower and macAddress. It then runs a script in the web
 * view that dispatches that array. setWebView can swap the view or set it to null; with no view,
 * scans are dropped.
 */
package tech.galvero.sdk.location;

import android.content.Context;
import android.webkit.WebView;

import java.util.Collection;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tech.galvero.sdk.location.beacon.Beacon;
import tech.galvero.sdk.location.beacon.BeaconListener;

/**
 * Hands each ranging cycle's beacons to the page in the SDK's web view, as a window event
 * "beaconsAndroid" whose detail is the list of beacons.
 */
public class WebViewBeaconListener implements BeaconListener {
    private static final String TAG = "tech.galvero.sdk.WebViewBeaconListener";
    private final LogManager logManager;
    private WebView webView;

    public WebViewBeaconListener(Context context, WebView webView) {
        this.logManager = ZaptSDKContext.getInstance(context).getLogManager();
        this.webView = webView;
    }

    public void setWebView(WebView webView) {
        this.webView = webView;
    }

    @Override
    public void onScan(Collection<Beacon> beacons) {
        // The field is copied once, so a setWebView call after this check cannot hand a null view
        // to the post below.
        final WebView view = this.webView;
        if (view == null) {
            return;
        }
        JSONArray list = new JSONArray();
        try {
            for (Beacon beacon : beacons) {
                JSONObject item = new JSONObject();
                item.put("uuid", beacon.getUuid());
                item.put("major", beacon.getMajor());
                item.put("minor", beacon.getMinor());
                // The average RSSI, not a single reading, is what the page gets as rssi.
                item.put("rssi", beacon.getAvgRssi());
                item.put("accuracy", beacon.getDistance());
                item.put("txPower", beacon.getTxPower());
                item.put("macAddress", beacon.getMacAddress());
                list.put(item);
            }
        } catch (JSONException e) {
            logManager.e(TAG, "Could not build the beacon list", e);
            return;
        }
        // JSONArray's text form is a valid JS array literal, so an empty cycle dispatches
        // detail:[] and two beacons give detail:[{...},{...}].
        final String js = "window.dispatchEvent(new CustomEvent(\"beaconsAndroid\",{detail:" + list + "}));";
        // evaluateJavascript must run on the UI thread, so it is posted to the view; the null
        // callback discards the script's result.
        view.post(() -> view.evaluateJavascript(js, null));
    }
}
