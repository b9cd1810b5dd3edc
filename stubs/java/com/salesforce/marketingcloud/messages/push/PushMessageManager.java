// Stand-in for the Marketing Cloud SDK (a marketing/push service, not served): it keeps what the
// app sets and reads it back; no message leaves this process.
// Enabling push gives the device a token, which the real SDK gets from the push service.
package com.salesforce.marketingcloud.messages.push;

import java.util.UUID;

public final class PushMessageManager {
  private boolean pushEnabled;
  private String pushToken;

  public void enablePush() {
    pushEnabled = true;
    if (pushToken == null) {
      pushToken = UUID.randomUUID().toString();
    }
  }

  public boolean isPushEnabled() {
    return pushEnabled;
  }

  @androidx.annotation.Nullable
  public String getPushToken() {
    return pushToken;
  }
}
