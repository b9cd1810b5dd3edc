// Stand-in for the Marketing Cloud SDK (a marketing/push service, not served): it keeps what the
// app sets and reads it back; no message leaves this process.
package com.salesforce.marketingcloud.sfmcsdk.modules.push;

import com.salesforce.marketingcloud.messages.RegionMessageManager;
import com.salesforce.marketingcloud.messages.push.PushMessageManager;
import com.salesforce.marketingcloud.sfmcsdk.components.identity.Identity;

/**
 * Holds the identity it is given and makes its own push and region managers; its status is fixed
 * when it is built and never changes.
 */
public final class PushModuleInterface {
  private final Identity identity;
  private final PushMessageManager pushMessageManager = new PushMessageManager();
  private final RegionMessageManager regionMessageManager = new RegionMessageManager();
  private final InitializationStatus initializationStatus;

  public PushModuleInterface(Identity identity, InitializationStatus.Status status) {
    this.identity = identity;
    this.initializationStatus = new InitializationStatus(status);
  }

  public Identity getModuleIdentity() { return identity; }
  public InitializationStatus getInitializationStatus() { return initializationStatus; }
  public PushMessageManager getPushMessageManager() { return pushMessageManager; }
  public RegionMessageManager getRegionMessageManager() { return regionMessageManager; }

  public static final class InitializationStatus {
    public enum Status { SUCCESS, FAILED }

    private final Status status;

    InitializationStatus(Status status) {
      this.status = status;
    }

    public Status status() {
      return status;
    }
  }
}
