// Stand-in for the Marketing Cloud SDK (a marketing/push service, not served): it keeps what the
// app sets and reads it back; no message leaves this process.
// A push that arrives (handleMessage) is shown through the app's notification builder, as the SDK does.
package com.salesforce.marketingcloud.notifications;

import android.app.NotificationChannel;
import android.app.PendingIntent;
import android.content.Context;
import androidx.core.app.NotificationCompat;
import com.salesforce.marketingcloud.MarketingCloudConfig;
import com.salesforce.marketingcloud.sfmcsdk.SFMCSdk;

public final class NotificationManager {
  public static final String DEFAULT_CHANNEL_ID = "com.salesforce.marketingcloud.DEFAULT_CHANNEL";
  private static int nextId = 1;

  public interface NotificationBuilder {
    NotificationCompat.Builder setupNotificationBuilder(Context context, NotificationMessage message);
  }

  public static String createDefaultNotificationChannel(Context context) {
    android.app.NotificationManager nm = context.getSystemService(android.app.NotificationManager.class);
    nm.createNotificationChannel(new NotificationChannel(DEFAULT_CHANNEL_ID, "Marketing",
        android.app.NotificationManager.IMPORTANCE_DEFAULT));
    return DEFAULT_CHANNEL_ID;
  }

  public static NotificationCompat.Builder getDefaultNotificationBuilder(
      Context context, NotificationMessage message, String channelId, int smallIcon) {
    return new NotificationCompat.Builder(context, channelId)
        .setSmallIcon(smallIcon)
        .setContentTitle(message.title())
        .setContentText(message.alert())
        .setAutoCancel(true);
  }

  public static PendingIntent redirectIntentForAnalytics(
      Context context, PendingIntent pendingIntent, NotificationMessage message, boolean autoCancel) {
    return pendingIntent;
  }

  /** A push that arrives: built by the configured builder (or the default one) and shown; returns its id. */
  public static int handleMessage(Context context, NotificationMessage message) {
    MarketingCloudConfig config = SFMCSdk.getConfig();
    NotificationCompat.Builder builder = config != null && config.notificationCustomizationOptions != null
        ? config.notificationCustomizationOptions.notificationBuilder.setupNotificationBuilder(context, message)
        : getDefaultNotificationBuilder(context, message, createDefaultNotificationChannel(context),
            android.R.drawable.stat_notify_chat);
    int id = nextId++;
    context.getSystemService(android.app.NotificationManager.class).notify(id, builder.build());
    return id;
  }
}
