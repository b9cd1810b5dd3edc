/*
 * Starts and stops AltBeacon ranging for a region filtered by a single proximity UUID, feeding
 * results to the shared BeaconSyncRangeNotifier. One instance is kept process-wide. The
 * no-argument methods use the context captured when that instance was first created, together with
 * a fixed region key and UUID. stopRanging rebuilds the region from the key and the same fixed
 * UUID and asks the beacon manager to stop it.
 */
package tech.galvero.sdk.location;

import android.content.Context;
import android.os.RemoteException;

import org.altbeacon.beacon.BeaconManager;
import org.altbeacon.beacon.Identifier;
import org.altbeacon.beacon.Region;

public class RangingManager {

    /**
     * Created by the first getInstance call; later calls return it and ignore their context
     * argument.
     */
    private static RangingManager INSTANCE;

    private Context context;

    /**
     * Taken from ZaptSDKContext at construction, so that context must be obtainable when the first
     * instance is built.
     */
    private LogManager logManager;

    private ZaptSDKOptions options;

    protected RangingManager(Context context) {
        this.context = context;
        this.logManager = ZaptSDKContext.getInstance(context).getLogManager();
        this.options = ZaptSDKContext.getInstance(context).getOptions();
    }

    public static RangingManager getInstance(Context context) {
        if (INSTANCE == null) {
            INSTANCE = new RangingManager(context);
        }

        return INSTANCE;
    }

    public void startRanging() {
        startRanging(this.context, "tech.galvero.sdk.location.DefaultBeaconRegion",
                "0428c59e-25b7-4e9d-b3cd-d126a46e6e9d");
    }

    public void stopRanging() {
        stopRanging(this.context, "tech.galvero.sdk.location.DefaultBeaconRegion");
    }

    /**
     * uuidToFilter must be a UUID string that Identifier.parse accepts; the other two identifiers
     * are null, so any major and minor match. When the beacon manager already ranges a region
     * equal to this one, nothing is registered or started, which keeps repeated calls from adding
     * a second ranging request.
     */
    public void startRanging(Context context, String uniqueKey, String uuidToFilter) {
        this.logManager.d("tech.galvero.sdk", "starting looking for tags BLE (ranging)");
        BeaconManager beaconManager = BeaconManager.getInstanceForApplication(context);
        Region region = new Region(uniqueKey, Identifier.parse(uuidToFilter), null, null);
        BeaconSyncRangeNotifier rangeNotifier = BeaconSyncRangeNotifier.getInstance(context);
        this.logManager.d("tech.galvero.sdk", "set range notifier");
        if (!beaconManager.getRangedRegions().contains(region)) {
            // The notifier is registered before ranging starts so that no callback is missed.
            beaconManager.addRangeNotifier(rangeNotifier);
            try {
                beaconManager.startRangingBeaconsInRegion(region);
                this.logManager.d("tech.galvero.sdk", "started ranging beacons in region");
            } catch (RemoteException  e) {
                e.printStackTrace();
                this.logManager.e("tech.galvero.sdk", "Error ranging region", e);
            }
            return;
        }
    }

    /**
     * Only the key comes from the caller; the UUID is always the default one used by
     * startRanging(). The range notifier is left registered.
     */
    public void stopRanging(Context context, String uniqueKey) {
        BeaconManager beaconManager;
        Region region;
        try {
            beaconManager = BeaconManager.getInstanceForApplication(context);
            region = new Region(uniqueKey,
                    Identifier.parse("0428c59e-25b7-4e9d-b3cd-d126a46e6e9d"), null, null);
            beaconManager.stopRangingBeaconsInRegion(region);
            this.logManager.d("tech.galvero.sdk", "stopped ranging region : " + uniqueKey.toString());
        } catch (RemoteException e) {
            this.logManager.d("tech.galvero.sdk", "error stopping ranging region");
        }
    }
}
