// Stand-in for the Marketing Cloud SDK (a marketing/push service, not served): it keeps what the
// app sets and reads it back; no message leaves this process.
package com.salesforce.marketingcloud.sfmcsdk;

public interface SFMCSdkReadyListener {
  void ready(SFMCSdk sdk);
}
