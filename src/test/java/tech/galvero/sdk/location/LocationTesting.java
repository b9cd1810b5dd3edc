package tech.galvero.sdk.location;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import org.altbeacon.beacon.BeaconManager;
import org.altbeacon.beacon.service.MonitoringStatus;
import org.altbeacon.beacon.service.ScanJobScheduler;
import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.util.ReflectionHelpers;

/** Test helpers: a fresh process for the SDK, and the stand-in backend on 127.0.0.1:8706. */
public final class LocationTesting {
  private static final String SERVER = "http://127.0.0.1:8706";

  private LocationTesting() {}

  /** Clears the SDK's and AltBeacon's process-wide singletons, as a new app process would. */
  public static void newProcess() {
    for (Class<?> type : new Class<?>[] {ZaptSDK.class, ZaptSDKOptions.class, ZaptSDKContext.class, ZaptUserInfo.class}) {
      ReflectionHelpers.setStaticField(type, "INSTANCE", null);
    }
    for (Class<?> type : new Class<?>[] {HTTPService.class, BeaconSyncRangeNotifier.class, BeaconSyncMonitoringNotifier.class}) {
      ReflectionHelpers.setStaticField(type, "instance", null);
    }
    for (Class<?> type : new Class<?>[] {BeaconManager.class, MonitoringStatus.class, ScanJobScheduler.class}) {
      ReflectionHelpers.setStaticField(type, "sInstance", null);
    }
    BeaconConsumer.running = false;
    System.setProperty("zapt.analyticsUrl", SERVER);
    System.setProperty("zapt.backendUrl", SERVER);
    try {
      start.StandInServers.ensure(8706);
    } catch (Exception e) {
      throw new IllegalStateException("stand-in servers did not start", e);
    }
  }

  /** What the backend got for this visitable id (in initializeSDK, publish and visitExit bodies). */
  public static List<JSONObject> recorded(String visitableId) {
    List<JSONObject> found = new ArrayList<>();
    try (InputStream in = new URL(SERVER + "/_recorded").openStream()) {
      JSONArray all = new JSONArray(new String(in.readAllBytes(), StandardCharsets.UTF_8));
      for (int i = 0; i < all.length(); i++) {
        JSONObject request = all.getJSONObject(i);
        Object body = request.get("body");
        JSONObject first = body instanceof JSONArray ? ((JSONArray) body).getJSONObject(0) : (JSONObject) body;
        if (visitableId.equals(first.optString("visitableId", first.optString("visitable")))) {
          found.add(request);
        }
      }
    } catch (Exception e) {
      throw new IllegalStateException(e);
    }
    return found;
  }

  /** The paths of what the backend got for this visitable id, e.g. [/initializeSDK, /publish]. */
  public static List<String> paths(String visitableId) {
    List<String> paths = new ArrayList<>();
    for (JSONObject request : recorded(visitableId)) {
      paths.add(request.optString("path"));
    }
    return paths;
  }
}
