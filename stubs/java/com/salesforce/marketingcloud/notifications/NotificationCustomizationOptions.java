// Stand-in for the Marketing Cloud SDK (a marketing/push service, not served): it keeps what the
// app sets and reads it back; no message leaves this process.
package com.salesforce.marketingcloud.notifications;

public final class NotificationCustomizationOptions {
  public final NotificationManager.NotificationBuilder notificationBuilder;

  private NotificationCustomizationOptions(NotificationManager.NotificationBuilder builder) {
    this.notificationBuilder = builder;
  }

  public static NotificationCustomizationOptions create(NotificationManager.NotificationBuilder builder) {
    return new NotificationCustomizationOptions(builder);
  }
}
