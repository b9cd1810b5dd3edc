/*
 * Mutable holder for one beacon: uuid, major and minor identify it, and the other fields carry
 * signal readings, name, transmit power, estimated distance and MAC address, each written through
 * a setter.
 */
package tech.galvero.sdk.location.beacon;

/**
 * A ranged beacon as the SDK hands it to its listeners.
 */
public class Beacon {
    private String uuid;
    private int major;
    private int minor;
    private int rssi;
    /**
     * Averaged signal strength; listeners receive each cycle's beacons ordered by this value,
     * strongest first.
     */
    private double avgRssi;
    private String name;
    private int txPower;
    /**
     * Set on its own through setDistance; nothing in this class derives it from txPower or
     * avgRssi.
     */
    private double distance;
    private String macAddress;

    public String getUuid() {
        return uuid;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }

    public int getMajor() {
        return major;
    }

    public void setMajor(int major) {
        this.major = major;
    }

    public int getMinor() {
        return minor;
    }

    public void setMinor(int minor) {
        this.minor = minor;
    }

    public void setRssi(int rssi) {
        this.rssi = rssi;
    }

    public double getAvgRssi() {
        return avgRssi;
    }

    public void setAvgRssi(double avgRssi) {
        this.avgRssi = avgRssi;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getTxPower() {
        return txPower;
    }

    public void setTxPower(int txPower) {
        this.txPower = txPower;
    }

    public double getDistance() {
        return distance;
    }

    public void setDistance(double distance) {
        this.distance = distance;
    }

    public String getMacAddress() {
        return macAddress;
    }

    public void setMacAddress(String macAddress) {
        this.macAddress = macAddress;
    }
}
