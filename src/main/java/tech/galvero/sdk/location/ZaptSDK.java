/*
 * Public entry point of the location SDK, kept as a process-wide singleton that takes its log
 * manager, user info and HTTP service from ZaptSDKContext. initialize stores the visitable id,
 * creates the beacon monitoring consumer and the background manager, marks the SDK initialized and
 * posts an initialization record; stop ends monitoring and clears the flag. Permission and
 * Bluetooth checks pass through to PermissionManager. Map links are built from the visitable id
 * and user id. A set of beacon listeners, optionally including one that drives a WebView, is kept
 * for other code to read through getBeaconListeners.
 */
package tech.galvero.sdk.location;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.webkit.WebView;

import java.util.Date;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.altbeacon.beacon.BeaconManager;
import org.altbeacon.beacon.powersave.BackgroundPowerSaver;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tech.galvero.sdk.location.beacon.BeaconListener;

public class ZaptSDK {


    private static final String TAG = "tech.galvero.sdk.ZaptSDK";

    private Context context;

    /**
     * Built by the first getInstance call with that call's context; contexts passed to later calls
     * are ignored.
     */
    private static ZaptSDK INSTANCE;

    private LogManager logManager;

    private ZaptUserInfo userInfo;

    protected Boolean isRunningInBackground;

    private String visitableId;

    /**
     * Set true by initialize and false by stop; it does not track whether a visitable id is set.
     */
    private Boolean initialized = false;

    private BeaconConsumer monitoringConsumer;

    private ZaptBackgroundManager zaptBackgroundManager;

    private HTTPService httpService;

    private BackgroundPowerSaver backgroundPowerSaver;

    /**
     * A HashSet, so adding a listener that is already present has no effect; getBeaconListeners
     * hands out the set itself.
     */
    private Set<BeaconListener> beaconListeners;

    private WebViewBeaconListener webViewBeaconListener;

    private PermissionManager permissionManager;

    private ZaptSDKContext sdkContext;

    protected ZaptSDK(Context context) {
        this.context = context;
        this.sdkContext = ZaptSDKContext.getInstance(this.context);
        this.logManager = this.sdkContext.getLogManager();
        this.userInfo = this.sdkContext.getUserInfo();
        this.httpService = this.sdkContext.getHttpService();
        this.beaconListeners = new HashSet<>();
        this.permissionManager = new PermissionManager(context);
    }

    public static ZaptSDK getInstance(Context context) {
        if (INSTANCE == null) {

            INSTANCE = new ZaptSDK(context);
        }
        return INSTANCE;
    }

    /**
     * Each call creates a fresh BeaconConsumer and ZaptBackgroundManager and sends a new init
     * request; the previous consumer is not stopped here.
     */
    public void initialize(String visitableId) {
        this.logManager.d("tech.galvero.sdk.location.ZaptSDK", "Initializing Zapt SDK");
        this.setVisitableId(visitableId);
        this.monitoringConsumer = new BeaconConsumer(this.context);
        this.initialized = true;
        zaptBackgroundManager = new ZaptBackgroundManager(context);
        this.createInitRequest();
    }


    /**
     * Sends an array holding one object: context "sdk", the current time in epoch milliseconds,
     * the device id, the user id and the visitable id. org.json drops a key whose value is put as
     * null, so a null visitable id is simply absent from the payload.
     */
    private void createInitRequest() {
        try {
            JSONArray array = new JSONArray();
            JSONObject value = new JSONObject();

            value.put("context", "sdk");

            Date d = new Date();
            value.put("timestamp", d.getTime());
            value.put("deviceId", this.userInfo.getDeviceId());
            value.put("userId", this.userInfo.getUserId());
            value.put("visitable", this.visitableId);
            array.put(value);

            this.httpService.createInitializeSDKRequest(array);
        } catch (JSONException e) {
            // On a JSON error the failure is logged and no request is sent.
            this.logManager.e("tech.galvero.sdk.ZaptSDK", "Error when sending createInitRequest", e);
            e.printStackTrace();
        }
    }

    /**
     * The permission request is asynchronous and its boolean result is discarded, so
     * initialization proceeds whether or not the user grants anything.
     */
    public void initializeRequestingPermissions(String visitableId, Activity activity) {
        this.requestPermissions(activity);
        this.initialize(visitableId);
    }

    /**
     * The static running flag is cleared only when a consumer exists; the initialized flag is
     * cleared in every case.
     */
    public void stop() {
        if (monitoringConsumer != null) {
            monitoringConsumer.stopMonitoring();
            BeaconConsumer.running = false;
        }
        this.initialized = false;
    }

    /**
     * Requires a visitable id, set by initialize or setVisitableId; otherwise it throws
     * IllegalStateException. Values are concatenated as given: for example, visitable v1 and user
     * u1 give a link ending in placeId=v1&userId=u1.
     */
    public String getMapLink() {
        if (this.getVisitableId() == null) {
            throw new IllegalStateException("Method initialize must me called before");
        }
        return "https://app.mapvendor.example/#/map?placeId=" + this.getVisitableId() + "&userId=" + this.userInfo.getUserId();
    }

    /**
     * Inherits getMapLink's precondition; the interest id is appended unchanged.
     */
    public String getInterestLink(String interestId) {
        return this.getMapLink() + "&interestId=" + interestId;
    }


    /**
     * Returns PermissionManager's answer: false means a rationale should be shown before asking
     * again.
     */
    public boolean requestPermissions(Activity activity) {
        if (activity == null) {
            throw new IllegalStateException("Activity must not be null");
        }
        return this.permissionManager.requestPermissions(activity);
    }

    public void requestPermissionsBackground(Activity activity,
                                             AlertDialog.Builder accessFineDialog, AlertDialog.Builder locationServiceDialog) {
        if (activity == null) {
            throw new IllegalStateException("Activity must not be null");
        }

        this.permissionManager.requestPermissionsBackground(activity, accessFineDialog, locationServiceDialog);
    }

    public void verifyBluetooth(String title, String message) {
        this.permissionManager.verifyBluetooth(title, message);
    }


    public String getVisitableId() {
        return visitableId;
    }

    public void setVisitableId(String visitableId) {
        this.visitableId = visitableId;
    }

    /**
     * A null map yields the same link as getMapLink(). Each entry is appended as &key=value in the
     * map's iteration order, so {floor=2} adds &floor=2.
     */
    public String getMapLink(Map<String, String> data) {
        if (this.getVisitableId() == null) {
            throw new IllegalStateException("Method initialize must me called before");
        }
        String uri = "https://app.mapvendor.example/#/map?placeId=" + this.getVisitableId() + "&userId=" + this.userInfo.getUserId();
        if (data != null) {
            for (String key : data.keySet()) {
                uri += "&" + key + "=" + data.get(key);
            }
        }
        return uri;
    }

    public Boolean isInitialized() {
        return initialized;
    }

    public ZaptSDKContext getSdkContext() {
        return sdkContext;
    }

    public void setSdkContext(ZaptSDKContext sdkContext) {
        this.sdkContext = sdkContext;
    }

    /**
     * A null listener is ignored.
     */
    public void addBeaconListener(BeaconListener beaconListener) {
        if (beaconListener != null) {
            this.beaconListeners.add(beaconListener);
        }
    }

    /**
     * Removes every listener, the WebView listener included.
     */
    public void removeBeaconListeners() {
        if (this.beaconListeners.size() > 0) {
            this.beaconListeners.clear();
        }
    }

    public Set<BeaconListener> getBeaconListeners() {
        return this.beaconListeners;
    }

    /**
     * A non-null WebView turns on the option that disables syncing for positioning. It then either
     * creates the single WebView listener or points the existing one at the new view. A null
     * WebView removes and forgets that listener, and the option is left as it was.
     */
    public void setWebViewClient(WebView webView) {
        if (webView != null) {
            sdkContext.getOptions().setDisableSyncingForPositioning(true);
            if (this.webViewBeaconListener == null) {
                this.webViewBeaconListener = new WebViewBeaconListener(this.context, webView);
                this.beaconListeners.add(this.webViewBeaconListener);
            } else {
                this.webViewBeaconListener.setWebView(webView);
            }
        } else {
            this.beaconListeners.remove(this.webViewBeaconListener);
            this.webViewBeaconListener = null;
        }
    }

    /**
     * Uses the application context; any exception, including one from the beacon manager, is
     * logged and swallowed.
     */
    public void setBackground(boolean background) {
        try {
            BeaconManager.getInstanceForApplication(this.context.getApplicationContext()).setBackgroundMode(background);
        } catch (Exception e) {
            this.logManager.e(TAG, "Could not setBackground", e);
        }
    }

    /**
     * Kept in a field so the saver stays referenced; each call replaces it with a new one.
     */
    public void enablePowerSaver() {
        this.backgroundPowerSaver = new BackgroundPowerSaver(this.context);
    }
}
