/*
 * Holds the SDK's tuning values as fields with defaults and hands them out through getters.
 * getInstance creates one object on its first call and returns that same object afterwards, so a
 * setter called through it changes what every later reader sees. Only debug, the foreground
 * between-scan period and the two per-purpose sync switches can be changed; every other value
 * keeps its initializer.
 */
package tech.galvero.sdk.location;

import android.app.Notification;

/**
 * The SDK's settings: scan periods, syncing and HTTP. One instance per process, reached through
 * getInstance() and through ZaptSDKContext.getOptions().
 */
public class ZaptSDKOptions {
    /**
     * Null until the first getInstance call.
     */
    private static ZaptSDKOptions INSTANCE;

    private boolean debug = false;
    private long exitPeriod = 10000L;
    /**
     * Foreground scans run 1100 with a between-scan wait of 0, so a new scan starts as soon as one
     * ends unless setForegroundBetweenScanPeriod changes it.
     */
    private long foregroundScanPeriod = 1100L;
    private long foregroundBetweenScanPeriod = 0L;
    private long backgroundScanPeriod = 10000L;
    /**
     * Background scans wait 300000 between scans of 10000, thirty times the scan length.
     */
    private long backgroundBetweenScanPeriod = 300000L;
    private long syncInterval = 10000L;
    /**
     * The background sync interval, 60000, is six times the foreground 10000.
     */
    private long syncIntervalInBackground = 60000L;
    private int bufferSize = 5;
    /**
     * disableSyncing has no setter, so it stays false; the per-purpose switches below are the ones
     * callers can turn on.
     */
    private boolean disableSyncing = false;
    private boolean disableSyncingForAnalytics = false;
    private boolean disableSyncingForPositioning = false;
    private int httpTimeout = 10000;
    private int httpRetries = 1;

    public static ZaptSDKOptions getInstance() {
        if (INSTANCE == null) {
            INSTANCE = new ZaptSDKOptions();
        }
        return INSTANCE;
    }

    public boolean getDebug() {
        return debug;
    }

    public void setDebug(boolean debug) {
        this.debug = debug;
    }

    public long getExitPeriod() {
        return exitPeriod;
    }

    public long getForegroundScanPeriod() {
        return foregroundScanPeriod;
    }

    public long getForegroundBetweenScanPeriod() {
        return foregroundBetweenScanPeriod;
    }

    public void setForegroundBetweenScanPeriod(long foregroundBetweenScanPeriod) {
        this.foregroundBetweenScanPeriod = foregroundBetweenScanPeriod;
    }

    public long getBackgroundScanPeriod() {
        return backgroundScanPeriod;
    }

    public long getBackgroundBetweenScanPeriod() {
        return backgroundBetweenScanPeriod;
    }

    /**
     * Scanning in a foreground service is off: no notification is configured.
     */
    public boolean isForegroundServiceEnabled() {
        return getForegroundNotification() != null;
    }

    public Notification getForegroundNotification() {
        // Always null, which keeps isForegroundServiceEnabled false; getForegroundNotificationId
        // likewise returns a fixed 0.
        return null;
    }

    public int getForegroundNotificationId() {
        return 0;
    }

    public long getSyncInterval() {
        return syncInterval;
    }

    public long getSyncIntervalInBackground() {
        return syncIntervalInBackground;
    }

    public int getBufferSize() {
        return bufferSize;
    }

    public boolean getDisableSyncing() {
        return disableSyncing;
    }

    public boolean getDisableSyncingForAnalytics() {
        return disableSyncingForAnalytics;
    }

    public void setDisableSyncingForAnalytics(boolean disableSyncingForAnalytics) {
        this.disableSyncingForAnalytics = disableSyncingForAnalytics;
    }

    public boolean getDisableSyncingForPositioning() {
        return disableSyncingForPositioning;
    }

    public void setDisableSyncingForPositioning(boolean disableSyncingForPositioning) {
        this.disableSyncingForPositioning = disableSyncingForPositioning;
    }

    public int getHttpTimeout() {
        return httpTimeout;
    }

    public int getHttpRetries() {
        return httpRetries;
    }
}
