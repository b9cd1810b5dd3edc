// Stand-in for the Marketing Cloud SDK (a marketing/push service, not served): it keeps what the
// app sets and reads it back; no message leaves this process.
package com.salesforce.marketingcloud;

import android.app.PendingIntent;
import android.content.Context;

public interface UrlHandler {
  PendingIntent handleUrl(Context context, String url, String urlSource);
}
