// Stand-in for the Marketing Cloud SDK (a marketing/push service, not served): it keeps what the
// app sets and reads it back; no message leaves this process.
// configure() readies it; requestSdk() calls back at once when ready and otherwise once configure()
// has run, on the main thread as the SDK does.
package com.salesforce.marketingcloud.sfmcsdk;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import com.salesforce.marketingcloud.MarketingCloudConfig;
import com.salesforce.marketingcloud.sfmcsdk.components.events.Event;
import com.salesforce.marketingcloud.sfmcsdk.components.identity.Identity;
import com.salesforce.marketingcloud.sfmcsdk.modules.push.PushModuleInterface;
import com.salesforce.marketingcloud.sfmcsdk.modules.push.PushModuleReadyListener;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One SDK object lives per process and each configure() call replaces it, so listeners already
 * served keep the older object; track() appends to a list shared by all instances, which
 * getTrackedEvents() copies; getSdkState() reports only the fields this stub keeps, with status
 * FAILED when configure() got no push config.
 */
public final class SFMCSdk {
  private static SFMCSdk instance;
  private static final List<SFMCSdkReadyListener> waiting = new ArrayList<>();
  private static final List<Event> trackedEvents = Collections.synchronizedList(new ArrayList<>());

  private final MarketingCloudConfig config;
  private final Identity identity = new Identity();
  private final PushModuleInterface push;

  private SFMCSdk(MarketingCloudConfig config) {
    this.config = config;
    push = new PushModuleInterface(identity, config == null
        ? PushModuleInterface.InitializationStatus.Status.FAILED
        : PushModuleInterface.InitializationStatus.Status.SUCCESS);
  }

  public static synchronized void configure(Context context, SFMCSdkModuleConfig config) {
    instance = new SFMCSdk(config.pushModuleConfig);
    for (SFMCSdkReadyListener listener : waiting) {
      deliver(listener);
    }
    waiting.clear();
  }

  public static synchronized void requestSdk(SFMCSdkReadyListener listener) {
    if (instance == null) {
      waiting.add(listener);
    } else {
      deliver(listener);
    }
  }

  private static void deliver(SFMCSdkReadyListener listener) {
    SFMCSdk sdk = instance;
    new Handler(Looper.getMainLooper()).post(() -> listener.ready(sdk));
  }

  public static void track(Event... events) {
    Collections.addAll(trackedEvents, events);
  }

  /** The events tracked so far, oldest first. */
  public static List<Event> getTrackedEvents() {
    return new ArrayList<>(trackedEvents);
  }

  public static synchronized MarketingCloudConfig getConfig() {
    return instance == null ? null : instance.config;
  }

  public void mp(PushModuleReadyListener listener) {
    listener.ready(push);
  }

  public Identity getIdentity() {
    return identity;
  }

  public JSONObject getSdkState() {
    try {
      JSONObject pushState = new JSONObject()
          .put("initializationStatus", push.getInitializationStatus().status().name())
          .put("pushEnabled", push.getPushMessageManager().isPushEnabled())
          .put("pushToken", push.getPushMessageManager().getPushToken())
          .put("geofenceMessagingEnabled", push.getRegionMessageManager().isGeofenceMessagingEnabled())
          .put("applicationId", config == null ? null : config.applicationId);
      JSONObject identityState = new JSONObject()
          .put("profileId", identity.getProfileId())
          .put("profileAttributes", new JSONObject(identity.getProfileAttributes()));
      return new JSONObject().put("PUSH", pushState).put("IDENTITY", identityState);
    } catch (JSONException e) {
      throw new IllegalStateException(e);
    }
  }
}
