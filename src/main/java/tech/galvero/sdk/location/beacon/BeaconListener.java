package tech.galvero.sdk.location.beacon;

import java.util.Collection;

/**
 * Gets each ranging cycle's beacons, strongest average RSSI first.
 */
public interface BeaconListener {
    void onScan(Collection<Beacon> beacons);
}
