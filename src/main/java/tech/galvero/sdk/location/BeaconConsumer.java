/*
 * Sets up the application's shared beacon manager to watch one fixed region. The constructor reads
 * the SDK options, adds the beacon layout, optionally turns on foreground-service scanning,
 * registers the shared monitoring and range notifiers, and then binds itself as the consumer. When
 * the beacon service connects, onBeaconServiceConnect applies the scan timing and RSSI filter
 * settings while the static running flag is false, then starts monitoring and ranging. Later
 * connections only restart monitoring and ranging. stopMonitoring undoes this: it stops both,
 * unbinds, and turns off foreground scanning when the options enabled it.
 */
package tech.galvero.sdk.location;

import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.RemoteException;

import org.altbeacon.beacon.BeaconManager;
import org.altbeacon.beacon.BeaconParser;
import org.altbeacon.beacon.Identifier;
import org.altbeacon.beacon.Region;
import org.altbeacon.beacon.service.RangedBeacon;
import org.altbeacon.beacon.service.RunningAverageRssiFilter;

public class BeaconConsumer implements org.altbeacon.beacon.BeaconConsumer {
    /**
     * Static, so it is shared by every consumer. The first service connection sets it to true, and
     * after that a connection skips the configuration step and only restarts monitoring and
     * ranging.
     */
    protected static Boolean running = false;
    private Context context;
    private BeaconManager beaconManager;
    private Region region;
    private ZaptSDKOptions options;
    private LogManager logManager;

    public BeaconConsumer(Context context) {
        this.context = context;
        this.options = ZaptSDKContext.getInstance(this.context).getOptions();
        this.logManager = ZaptSDKContext.getInstance(this.context).getLogManager();
        // The null second and third identifiers act as wildcards, so the region takes any major
        // and minor under this one UUID. BeaconSyncRangeNotifier checks for this same unique id
        // string.
        this.region = new Region("tech.galvero.sdk.location.DefaultBeaconRegion", Identifier.parse("0428c59e-25b7-4e9d-b3cd-d126a46e6e9d"), null, null);
        this.beaconManager = BeaconManager.getInstanceForApplication(this.context.getApplicationContext());
        // The manager is one per application, so this parser is only appended when the shared
        // list does not already hold the same layout.
        String layout = "m:2-3=0215,i:4-19,i:20-21,i:22-23,p:24-24";
        boolean hasParser = false;
        for (BeaconParser parser : this.beaconManager.getBeaconParsers()) {
            // The OR keeps a match once it is found, so any one equal layout in the list is
            // enough. An empty list leaves hasParser false.
            hasParser |= layout.equals(parser.getLayout());
        }
        if (!hasParser) {
            this.beaconManager.getBeaconParsers().add(new BeaconParser().setBeaconLayout(layout));
        }
        // The null check on the shared manager's notification keeps a second consumer from
        // reconfiguring foreground scanning once it is already on.
        if (options.isForegroundServiceEnabled() && beaconManager.getForegroundServiceNotification() == null) {
            this.beaconManager.enableForegroundServiceScanning(options.getForegroundNotification(),
                    options.getForegroundNotificationId());
        }
        // Both notifiers are singletons, so every consumer registers the same two objects.
        // BeaconSyncRangeNotifier.equals treats any two instances of its class as equal.
        BeaconSyncMonitoringNotifier beaconSyncMonitoringNotifier = BeaconSyncMonitoringNotifier.getInstance(this.getApplicationContext());
        BeaconSyncRangeNotifier beaconSyncRangeNotifier = BeaconSyncRangeNotifier.getInstance(this.getApplicationContext());
        logManager.d("tech.galvero.sdk", "set monitoring notifier");
        this.beaconManager.addMonitorNotifier(beaconSyncMonitoringNotifier);
        this.beaconManager.addRangeNotifier(beaconSyncRangeNotifier);
        // Binding comes after the parsers and notifiers are registered. The connection callback
        // starts ranging at once, and its first results must already reach the notifiers.
        this.beaconManager.bind(this);
        logManager.d("tech.galvero.sdk.location.ZaptSDK", "Initialized BeaconConsumer");
    }

    @Override
    public void onBeaconServiceConnect() {
        logManager.d("tech.galvero.sdk", "BEACON CONSUMER CONNECTED");
        if (running) {
            startMonitoring();
            return;
        }
        running = true;
        // The static setters here change library-wide settings. The instance setters change only
        // this shared manager. Both take their values from the options read in the constructor.
        BeaconManager.setDebug(options.getDebug());
        BeaconManager.setRegionExitPeriod(options.getExitPeriod());
        this.beaconManager.setForegroundScanPeriod(options.getForegroundScanPeriod());
        this.beaconManager.setForegroundBetweenScanPeriod(options.getForegroundBetweenScanPeriod());
        this.beaconManager.setBackgroundScanPeriod(options.getBackgroundScanPeriod());
        this.beaconManager.setBackgroundBetweenScanPeriod(options.getBackgroundBetweenScanPeriod());
        BeaconManager.setUseTrackingCache(Constants.USE_TRACKING_CACHE);
        // The tracking age is given in milliseconds: 5000, which is five seconds.
        this.beaconManager.setMaxTrackingAge(5000);
        BeaconManager.setRssiFilterImplClass(RunningAverageRssiFilter.class);
        // Configures how long samples are kept in the buffer to calculate the RSSI value
        RunningAverageRssiFilter.setSampleExpirationMilliseconds(Constants.SAMPLE_EXPIRATION_MILLI);
        // RangedBeacon gets the same expiration as the RSSI filter, so both keep samples for the
        // same time window.
        RangedBeacon.setSampleExpirationMilliseconds(Constants.SAMPLE_EXPIRATION_MILLI);
        startMonitoring();
        logManager.d("tech.galvero.sdk.ZaptSDK", "Initialized successfully Orbis SDK");
    }

    @Override
    public boolean bindService(Intent intent, ServiceConnection conn, int i) {
        // The bind goes through the application context, so the service connection is not tied to
        // whatever shorter-lived context the constructor received.
        return this.context.getApplicationContext().bindService(intent, conn, i);
    }

    @Override
    public Context getApplicationContext() {
        return this.context.getApplicationContext();
    }

    @Override
    public void unbindService(ServiceConnection serviceConnection) {
        this.getApplicationContext().unbindService(serviceConnection);
    }

    /**
     * Monitoring starts before ranging. A RemoteException from either call is only logged, so
     * callers are never told that the start failed.
     */
    protected void startMonitoring() {

        logManager.d("tech.galvero.sdk", "starting monitoring region");
        try {
            // monitoring
            beaconManager.startMonitoringBeaconsInRegion(region);
            // ranging
            beaconManager.startRangingBeaconsInRegion(region);
            logManager.d("tech.galvero.sdk", "started monitoring beacons in region " + region);
        } catch (RemoteException e) {
            logManager.e("tech.galvero.sdk", "Error monitoring region", e);
        }
    }

    /**
     * Stops monitoring and ranging, then unbinds. A RemoteException from either stop call is
     * logged, and the unbind and the foreground-service teardown still run.
     */
    public void stopMonitoring() {
        try {
            beaconManager.stopMonitoringBeaconsInRegion(region);
            beaconManager.stopRangingBeaconsInRegion(region);
            logManager.d("tech.galvero.sdk", "stopped monitoring and ranging beacons in region " + region);
        } catch (RemoteException e) {
            logManager.e("tech.galvero.sdk", "Error stopping monitoring region", e);
        }
        // The unbind runs even when the stop calls above threw, because their exception is caught.
        this.beaconManager.unbind(this);
        if (this.options.isForegroundServiceEnabled()) {
            try {
                // An IllegalStateException here is logged and not passed on, so stopMonitoring
                // always returns normally.
                this.beaconManager.disableForegroundServiceScanning();
            } catch (IllegalStateException e) {
                logManager.e("tech.galvero.sdk", "Error stopping monitoring region", e);
            }
        }
    }
}
