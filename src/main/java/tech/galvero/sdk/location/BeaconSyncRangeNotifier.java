/*
 * Handles each ranging cycle. It keeps beacons from the default region whose UUID matches, hands
 * them to the app's listeners sorted by signal strength, and adds a JSON record of them to a
 * buffer that is posted to the backend. The buffer is sent once it grows past the configured size
 * or once the sync interval has passed since lastCloudSync. In the background, passes are also
 * held back until the background interval has passed. Every cycle also feeds a counter that
 * restarts Bluetooth after a long run of empty cycles. A single lazily created instance holds the
 * buffer, the reset flag and the timestamp, and flush zeroes the timestamp to force the next send.
 */
package tech.galvero.sdk.location;

import android.content.Context;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.altbeacon.beacon.Beacon;
import org.altbeacon.beacon.BeaconManager;
import org.altbeacon.beacon.RangeNotifier;
import org.altbeacon.beacon.Region;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tech.galvero.sdk.location.beacon.BeaconListener;

public class BeaconSyncRangeNotifier implements RangeNotifier {
    private static final String TAG = "tech.galvero.sdk.BeaconSyncRangeNotifier";
    /**
     * The number of empty cycles counted before Bluetooth is restarted once.
     */
    private static final int TOTAL_CYCLES_WITHOUT_BEACONS = 36;
    private static BeaconSyncRangeNotifier instance;
    private Context context;
    private BeaconManager beaconManager;
    /**
     * Set after each send. The buffer is emptied at the start of the next positioning pass, and
     * that pass also clears this flag.
     */
    private boolean reset = false;
    /**
     * Holds one body object per positioning pass since the last reset.
     */
    private JSONArray bufferJSON;
    private ZaptSDKOptions options;
    private HTTPService httpService;
    private LogManager logManager;
    private ZaptUserInfo user;
    /**
     * Epoch milliseconds of the last queued send. It starts at construction time, so the first
     * send waits a full interval unless the buffer overflows first.
     */
    private Long lastCloudSync;
    private ZaptSDK zaptSDK;

    private int cyclesWithoutBeacons = 0;
    private boolean hasMedicAnalysed = false;

    protected BeaconSyncRangeNotifier(Context context) {
        this.context = context;
        this.beaconManager = BeaconManager.getInstanceForApplication(context);
        this.reset = false;
        this.bufferJSON = new JSONArray();
        this.options = ZaptSDKContext.getInstance(context).getOptions();
        this.httpService = ZaptSDKContext.getInstance(context).getHttpService();
        this.logManager = ZaptSDKContext.getInstance(context).getLogManager();
        this.user = ZaptSDKContext.getInstance(context).getUserInfo();
        this.lastCloudSync = new Date().getTime();
        this.zaptSDK = ZaptSDK.getInstance(context);
    }

    @Override
    public void didRangeBeaconsInRegion(Collection<Beacon> beacons, Region region) {
        // With no visitable id the whole cycle is dropped, including the Bluetooth health check.
        String lastVisitableId = zaptSDK.getVisitableId();
        logManager.d(TAG, "didRangeBeaconsInRegion called");
        if (lastVisitableId == null) {
            logManager.e(TAG, "VisitableId is null");
            return;
        }

        // Runs before the region and UUID filters, so only the raw beacon collection decides
        // whether a cycle counts as empty.
        checkBluetoothHealth(beacons);

        if ("tech.galvero.sdk.location.DefaultBeaconRegion".equals(region.getUniqueId())) {
            if (beacons != null && beacons.size() > 0) {
                List<Beacon> filteredBeacons = new ArrayList<>();
                for (Beacon beacon : beacons) {
                    // Lowercasing makes the UUID comparison ignore case.
                    if (beacon.getId1() != null &&
                            beacon.getId1().toString().toLowerCase().equals("0428c59e-25b7-4e9d-b3cd-d126a46e6e9d")) {
                        filteredBeacons.add(beacon);
                    }
                }
                if (filteredBeacons.size() == 0) {
                    return;
                }
                logManager.d(TAG, "notifyBeacons");
                notifyBeacons(filteredBeacons);
                // Only a true value counts as background.
                boolean isBackground = zaptSDK.isRunningInBackground == Boolean.TRUE;
                boolean shouldCallFunction = true;
                long now = new Date().getTime();
                if (isBackground) {
                    // In the background, with an interval of 60000 ms and the last sync 40000 ms
                    // ago, 40000 < 60000, so the positioning pass is skipped. Listeners above have
                    // been notified anyway.
                    if (now - lastCloudSync < options.getSyncIntervalInBackground()) {
                        shouldCallFunction = false;
                    }
                }
                // shouldCallFunction can only be false in the background, so this condition
                // amounts to shouldCallFunction alone.
                if (!isBackground || shouldCallFunction) {
                    getCurrentPositionIPS(filteredBeacons);
                } else {
                    logManager.d(TAG, "Not syncing because it is in background and is not time yet");
                }
            }
        }
    }

    /**
     * A non-empty cycle resets both the counter and the flag. An empty cycle raises the counter
     * until it reaches 36. The 37th empty cycle in a row finds the counter at 36 and restarts
     * Bluetooth. hasMedicAnalysed then blocks any further restart until a beacon is seen again.
     */
    private void checkBluetoothHealth(Collection<Beacon> beacons) {
        if (beacons != null && beacons.size() > 0) {
            logManager.d(TAG, "Medic - beacon found");
            cyclesWithoutBeacons = 0;
            hasMedicAnalysed = false;
        } else {
            if (cyclesWithoutBeacons >= TOTAL_CYCLES_WITHOUT_BEACONS) {
                if (!hasMedicAnalysed) {
                    logManager.d(TAG, "Medic - analysing bluetooth");
                    hasMedicAnalysed = true;
                    BluetoothManager.restart(this.context);
                }
            } else {
                cyclesWithoutBeacons++;
                logManager.d(TAG, "Medic - No beacon found. Incrementing " + cyclesWithoutBeacons);
            }
        }
    }

    /**
     * Beacons are converted to the SDK's beacon model only when at least one listener is
     * registered. The int rssi is the running average cast toward zero, so -67.8 becomes -67,
     * while avgRssi keeps the full double.
     */
    private void notifyBeacons(Collection<Beacon> beacons) {
        Set<BeaconListener> beaconListeners = zaptSDK.getBeaconListeners();
        boolean shouldNotifyBeacons = beaconListeners != null && beaconListeners.size() > 0;
        if (shouldNotifyBeacons) {
            Collection<tech.galvero.sdk.location.beacon.Beacon> zaptBeacons = new ArrayList<>();
            for (Beacon beacon : beacons) {
                tech.galvero.sdk.location.beacon.Beacon zaptBeacon = new tech.galvero.sdk.location.beacon.Beacon();
                zaptBeacon.setUuid(beacon.getId1().toString());
                zaptBeacon.setMajor(beacon.getId2().toInt());
                zaptBeacon.setMinor(beacon.getId3().toInt());
                zaptBeacon.setRssi((int) beacon.getRunningAverageRssi());
                zaptBeacon.setAvgRssi(beacon.getRunningAverageRssi());
                zaptBeacon.setName(beacon.getBluetoothName());
                zaptBeacon.setTxPower(beacon.getTxPower());
                zaptBeacon.setDistance(beacon.getDistance());
                zaptBeacon.setMacAddress(beacon.getBluetoothAddress());
                zaptBeacons.add(zaptBeacon);
            }
            // strongest average RSSI first
            Collections.sort((List) zaptBeacons, new Comparator<tech.galvero.sdk.location.beacon.Beacon>() {
                @Override
                public int compare(tech.galvero.sdk.location.beacon.Beacon first, tech.galvero.sdk.location.beacon.Beacon second) {
                    if (second == null) {
                        return 1;
                    } else {
                        // Comparing second against first sorts in descending order. With averages
                        // -75 and -60, (-60).compareTo(-75) is 1, so -60 comes first. Null entries
                        // sort before all others.
                        return first == null ? -1 : (new Double(second.getAvgRssi())).compareTo(new Double(first.getAvgRssi()));
                    }
                }
            });
            for (BeaconListener bl : beaconListeners) {
                // Every listener receives the same collection object.
                bl.onScan(zaptBeacons);
            }
        }
    }


    /**
     * Positioning counts as disabled only when both analytics and positioning syncing are
     * disabled. Full sync disable or an empty set also returns early.
     */
    private void getCurrentPositionIPS(Collection<Beacon> beaconSet) {
        synchronized (this) {
            boolean disabledPositioning = options.getDisableSyncingForAnalytics() && options.getDisableSyncingForPositioning();
            boolean disabledSync = options.getDisableSyncing();
            boolean beaconsFound = beaconSet != null && beaconSet.size() > 0;
            if (disabledSync || disabledPositioning || !beaconsFound) {
                if (options.getDisableSyncing()) {
                    logManager.d(TAG, "Disabled sync");
                } else {
                    logManager.d(TAG, "No beacon found");
                }
                return;
            }
            logManager.d(TAG, "RangeNotifier total beacons found: " + beaconSet.size());
            List<Beacon> beaconList = new ArrayList<>(beaconSet);
            try {
                Collections.sort(beaconList, new Comparator<Beacon>() {
                    @Override
                    public int compare(Beacon o1, Beacon o2) {
                        if (o2 == null) return 1;
                        if (o1 == null) return -1;
                        // Ascending distance, so index 0 is the nearest beacon. A null entry sorts
                        // first.
                        return (new Double(o1.getDistance())).compareTo(new Double(o2.getDistance()));
                    }
                });
            } catch (Exception e) {
                logManager.e(TAG, "Error when sorting: ", e);
            }
            // get the closest iBeacon
            Beacon closestBeacon = beaconList.get(0);

            logManager.d(TAG, "Nearest beacon: " + closestBeacon.getId2() + "_" + closestBeacon.getId3() +
                    ", distance: " + closestBeacon.getDistance());
            try {
                JSONArray beacons = new JSONArray();
                // Every beacon is sent, nearest first, not just the closest one.
                for (Beacon beacon : beaconList) {
                    beacons.put(getBeaconJSON(beacon));
                }
                JSONObject bodyJSON = new JSONObject();
                JSONObject measurementsJSON = new JSONObject();
                measurementsJSON.put("beacons", beacons);
                bodyJSON.put("measurements", measurementsJSON);
                bodyJSON.put("context", "sdk");
                bodyJSON.put("visitableId", zaptSDK.getVisitableId());
                bodyJSON.put("disableSyncingForPositioning", options.getDisableSyncingForPositioning());
                bodyJSON.put("disableSyncingForAnalytics", options.getDisableSyncingForAnalytics());
                String userId = user.getUserId();
                String userName = user.getUserName();
                String device = user.getDeviceId();
                Map<String, String> userCategories = user.getData();
                // A failure while adding user fields is logged, and the partly filled body is
                // still buffered.
                try {
                    if (userId != null) bodyJSON.put("userId", userId);
                    if (userName != null) bodyJSON.put("userName", userName);
                    if (device != null) bodyJSON.put("device", device);
                    bodyJSON.put("timestamp", new Date().getTime());
                    if (userCategories != null) {
                        JSONObject userCategoriesJSON = new JSONObject();
                        for (String key : userCategories.keySet()) {
                            String value = userCategories.get(key);
                            userCategoriesJSON.put(key, value);
                        }
                        bodyJSON.put("userCategories", userCategoriesJSON);
                    }
                } catch (Exception e) {
                    logManager.e(TAG, "exception", e);
                }
                // this reset only happens in the next round.
                if (this.reset && this.bufferJSON.length() > 0) {
                    synchronized (this) {
                        this.bufferJSON = new JSONArray("[]");
                        this.reset = false;
                        logManager.d(TAG, "Resetting buffer");
                    }
                }
                // JSONArray.put returns the same array, so this assignment keeps the same buffer
                // object.
                this.bufferJSON = this.bufferJSON.put(bodyJSON);
                long intervalFromLastTimeSent = new Date().getTime() - this.lastCloudSync;
                logManager.d(TAG, "Interval from last time sent: " + intervalFromLastTimeSent);
                long syncInt = options.getSyncInterval();
                logManager.d(TAG, "Sync interval: " + syncInt);
                // With a buffer size of 10, a send happens at the 11th entry, because the
                // comparison is strict, or as soon as the interval has passed. After flush,
                // lastCloudSync is 0, so the interval test passes on the next pass.
                if (this.bufferJSON.length() > options.getBufferSize() || intervalFromLastTimeSent >= syncInt) {
                    logManager.d(TAG, "Sending beacon signals to Orbis server");
                    logManager.d(TAG, "Buffer size " + this.bufferJSON.length());
                    // A single entry goes to the object endpoint as a bare object. Two or more go
                    // to the array endpoint as the whole buffer.
                    if (this.bufferJSON.length() == 1) {
                        this.httpService.createRangingRequest(this.bufferJSON.getJSONObject(0));
                    } else {
                        this.httpService.createRangingRequest(this.bufferJSON);
                    }
                    // The timestamp and the reset flag change as soon as the request is queued.
                    // The sent entries are cleared on the next pass whether or not the request
                    // succeeded.
                    this.lastCloudSync = new Date().getTime();
                    this.reset = true;
                } else {
                    logManager.d(TAG, "Not sending. Adding to buffer");
                }
            } catch (JSONException error) {
                logManager.e(TAG, "Error when sending beacon signals to Orbis server", error);
            }
        }
    }

    /**
     * Major and minor are written as strings here, unlike the ints given to listeners. On a
     * JSONException the object is returned with whatever fields were already set.
     */
    private JSONObject getBeaconJSON(Beacon beacon) {
        JSONObject beaconJSON = new JSONObject();
        try {
            beaconJSON.put("uuid", beacon.getId1().toString());
            beaconJSON.put("major", beacon.getId2().toString());
            beaconJSON.put("minor", beacon.getId3().toString());
            beaconJSON.put("rssi", beacon.getRunningAverageRssi());
            beaconJSON.put("accuracy", beacon.getDistance());
        } catch (JSONException error) {
            logManager.e(TAG, "Error when tried to build JSON body to request to Orbis server", error);
        }
        return beaconJSON;
    }

    /**
     * The instance is created lazily. The context from the first call is kept, and later context
     * arguments are ignored.
     */
    public static BeaconSyncRangeNotifier getInstance(Context context) {
        if (instance == null) {
            instance = new BeaconSyncRangeNotifier(context);
        }
        return instance;
    }

    /**
     * marks lastCloudSync as 0. it will force to send the next range notification
     * to the cloud
     */
    public void flush() {
        logManager.d(TAG, "Flush - marking to sync data in the next cycle");
        // Zero also passes the background throttle check in didRangeBeaconsInRegion, because now
        // minus zero exceeds any configured interval.
        lastCloudSync = 0L;
    }

    @Override
    public boolean equals(Object obj) {
        // Any two instances of this class compare as equal, whatever their state.
        return obj instanceof BeaconSyncRangeNotifier;
    }
}
