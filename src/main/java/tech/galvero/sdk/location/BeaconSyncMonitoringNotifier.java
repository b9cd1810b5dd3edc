/*
 * An AltBeacon MonitorNotifier kept as a single lazily made instance. All of its collaborators
 * come from ZaptSDKContext when it is built. Entering a region calls flush on
 * BeaconSyncRangeNotifier. Leaving one builds a JSON body and passes it to
 * HTTPService.createExitRegionRequest, unless no visitable id is set or syncing is disabled. State
 * updates are only logged.
 */
package tech.galvero.sdk.location;

import android.content.Context;

import java.util.Date;

import org.altbeacon.beacon.MonitorNotifier;
import org.altbeacon.beacon.Region;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Region monitoring: entering the region makes the next ranging cycle sync at once; leaving it
 * posts a visit exit.
 */
public class BeaconSyncMonitoringNotifier implements MonitorNotifier {
    private static final String TAG = "tech.galvero.sdk.BeaconSyncMonitoringNotifier";
    /**
     * Made on the first getInstance call and then reused.
     */
    private static BeaconSyncMonitoringNotifier instance;
    private final Context context;
    private final ZaptSDKOptions options;
    private final HTTPService httpService;
    private final LogManager logManager;
    private final ZaptUserInfo user;

    /**
     * Dependencies are fetched once here, but the options flags are read again on each exit, so a
     * change to disableSyncing takes effect on the next exit.
     */
    protected BeaconSyncMonitoringNotifier(Context context) {
        this.context = context;
        this.options = ZaptSDKContext.getInstance(context).getOptions();
        this.httpService = ZaptSDKContext.getInstance(context).getHttpService();
        this.logManager = ZaptSDKContext.getInstance(context).getLogManager();
        this.user = ZaptSDKContext.getInstance(context).getUserInfo();
    }

    public static BeaconSyncMonitoringNotifier getInstance(Context context) {
        // Only the first caller's context is kept; later calls ignore their argument.
        if (instance == null) {
            instance = new BeaconSyncMonitoringNotifier(context);
        }
        return instance;
    }

    @Override
    public void didEnterRegion(Region region) {
        logManager.d(TAG, "Entered region " + region.getUniqueId());
        BeaconSyncRangeNotifier.getInstance(context).flush();
    }

    @Override
    public void didExitRegion(Region region) {
        logManager.d(TAG, "Exited region " + region.getUniqueId());
        String visitableId = ZaptSDK.getInstance(context).getVisitableId();
        // In this case no request is made; only the log line above remains.
        if (visitableId == null || options.getDisableSyncing()) {
            return;
        }
        try {
            JSONObject body = new JSONObject();
            body.put("context", "sdk");
            body.put("visitableId", visitableId);
            body.put("userId", user.getUserId());
            body.put("device", user.getDeviceId());
            // Milliseconds since the epoch, taken when the exit is handled, not when the beacon
            // was last seen.
            body.put("timestamp", new Date().getTime());
            httpService.createExitRegionRequest(body);
        } catch (JSONException e) {
            logManager.e(TAG, "Error when sending visit exit", e);
        }
    }

    @Override
    public void didDetermineStateForRegion(int state, Region region) {
        // The state is logged as AltBeacon's raw int for INSIDE or OUTSIDE.
        logManager.d(TAG, "Region " + region.getUniqueId() + " state " + state);
    }
}
