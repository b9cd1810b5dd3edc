package tech.galvero.sdk.location;

/**
 * Fixed beacon-scanning settings.
 */
public class Constants {
    /** AltBeacon keeps tracked beacons between scan cycles. */
    public static final boolean USE_TRACKING_CACHE = true;
    /** How long RSSI samples count towards the running average, in ms. */
    public static final long SAMPLE_EXPIRATION_MILLI = 20000L;
}
