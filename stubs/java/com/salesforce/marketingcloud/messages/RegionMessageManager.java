// Stand-in for the Marketing Cloud SDK (a marketing/push service, not served): it keeps what the
// app sets and reads it back; no message leaves this process.
package com.salesforce.marketingcloud.messages;

public final class RegionMessageManager {
  private boolean geofenceMessagingEnabled;

  public boolean enableGeofenceMessaging() {
    geofenceMessagingEnabled = true;
    return true;
  }

  public boolean isGeofenceMessagingEnabled() {
    return geofenceMessagingEnabled;
  }
}
