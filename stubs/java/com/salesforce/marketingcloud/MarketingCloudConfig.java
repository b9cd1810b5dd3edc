// Stand-in for the Marketing Cloud SDK (a marketing/push service, not served): it keeps what the
// app sets and reads it back; no message leaves this process.
package com.salesforce.marketingcloud;

import android.content.Context;
import com.salesforce.marketingcloud.notifications.NotificationCustomizationOptions;

public final class MarketingCloudConfig {
  public final String applicationId;
  public final String marketingCloudServerUrl;
  public final String mid;
  public final boolean geofencingEnabled;
  public final NotificationCustomizationOptions notificationCustomizationOptions;

  private MarketingCloudConfig(Builder b) {
    applicationId = b.applicationId;
    marketingCloudServerUrl = b.serverUrl;
    mid = b.mid;
    geofencingEnabled = b.geofencing;
    notificationCustomizationOptions = b.options;
  }

  public static Builder builder() {
    return new Builder();
  }

  public static final class Builder {
    private String applicationId;
    private String accessToken;
    private String serverUrl;
    private String mid;
    private boolean geofencing;
    private NotificationCustomizationOptions options;

    public Builder setApplicationId(String v) { applicationId = v; return this; }
    public Builder setAccessToken(String v) { accessToken = v; return this; }
    /**
     * Sender id, inbox, analytics and URL handler settings are dropped in this stub, while the
     * SDK's builder keeps them in the config it builds.
     */
    public Builder setSenderId(String v) { return this; }
    public Builder setMarketingCloudServerUrl(String v) { serverUrl = v; return this; }
    public Builder setMid(String v) { mid = v; return this; }
    public Builder setInboxEnabled(boolean v) { return this; }
    public Builder setAnalyticsEnabled(boolean v) { return this; }
    public Builder setGeofencingEnabled(boolean v) { geofencing = v; return this; }
    public Builder setNotificationCustomizationOptions(NotificationCustomizationOptions v) { options = v; return this; }
    public Builder setUrlHandler(UrlHandler v) { return this; }

    /** The real SDK refuses a config without its ids; so does this one. */
    public MarketingCloudConfig build(Context context) {
      if (applicationId == null || applicationId.isEmpty() || accessToken == null || accessToken.isEmpty()) {
        throw new IllegalStateException("applicationId and accessToken are required");
      }
      return new MarketingCloudConfig(this);
    }
  }
}
