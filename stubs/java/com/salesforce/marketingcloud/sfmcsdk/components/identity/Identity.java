// Stand-in for the Marketing Cloud SDK (a marketing/push service, not served): it keeps what the
// app sets and reads it back; no message leaves this process.
package com.salesforce.marketingcloud.sfmcsdk.components.identity;

import java.util.LinkedHashMap;
import java.util.Map;

public final class Identity {
  private String profileId;
  private final Map<String, String> profileAttributes = new LinkedHashMap<>();

  public void setProfileId(String profileId) {
    this.profileId = profileId;
  }

  public void setProfileAttribute(String key, String value) {
    profileAttributes.put(key, value);
  }

  @androidx.annotation.Nullable
  public String getProfileId() {
    return profileId;
  }

  public Map<String, String> getProfileAttributes() {
    return profileAttributes;
  }
}
