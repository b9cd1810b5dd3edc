// Stand-in for the Marketing Cloud SDK (a marketing/push service, not served): it keeps what the
// app sets and reads it back; no message leaves this process.
package com.salesforce.marketingcloud.sfmcsdk;

import com.salesforce.marketingcloud.MarketingCloudConfig;

public final class SFMCSdkModuleConfig {
  public final MarketingCloudConfig pushModuleConfig;

  private SFMCSdkModuleConfig(MarketingCloudConfig pushModuleConfig) {
    this.pushModuleConfig = pushModuleConfig;
  }

  public static final class Builder {
    private MarketingCloudConfig pushModuleConfig;

    public Builder setPushModuleConfig(MarketingCloudConfig config) {
      pushModuleConfig = config;
      return this;
    }

    public SFMCSdkModuleConfig build() {
      return new SFMCSdkModuleConfig(pushModuleConfig);
    }
  }
}
