package tech.galvero.sdk.location;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.app.Application;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import org.altbeacon.beacon.Beacon;
import org.altbeacon.beacon.Region;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

/** The rules positions, visit exits and map links follow. */
@RunWith(RobolectricTestRunner.class)
public class SyncRulesTest {
  private static final Region REGION = new Region("tech.galvero.sdk.location.DefaultBeaconRegion", null, null, null);
  /**
   * The server's log keeps requests from earlier tests, so a unique id per test keeps counts
   * exact.
   */
  private final String place = "mall-" + System.nanoTime();
  private Application app;
  private ZaptSDK sdk;
  private BeaconSyncRangeNotifier notifier;

  @Before
  public void sdk() {
    // Must run before getInstance, so the SDK builds fresh singletons that read the local server
    // URLs.
    LocationTesting.newProcess();
    app = RuntimeEnvironment.getApplication();
    sdk = ZaptSDK.getInstance(app);
    sdk.setVisitableId(place);
    notifier = BeaconSyncRangeNotifier.getInstance(app);
    // the farther, the weaker: log-distance path loss
    Beacon.setDistanceCalculator((txPower, rssi) -> Math.pow(10, (txPower - rssi) / 20.0));
  }

  private static Beacon beacon(String uuid, int minor, int rssi) {
    return new Beacon.Builder().setId1(uuid).setId2("1").setId3(String.valueOf(minor)).setRssi(rssi)
        .setTxPower(-59).build();
  }

  /**
   * Two beacons share a UUID in different letter case, and a third has another UUID. With txPower
   * -59 and the calculator set in sdk(), minor 7 at -58 gives 10^(-1/20) ≈ 0.89 m and minor 2 at
   * -71 gives 10^(12/20) ≈ 3.98 m.
   */
  private void range() {
    notifier.didRangeBeaconsInRegion(Arrays.asList(beacon("0428C59E-25B7-4E9D-B3CD-D126A46E6E9D", 2, -71),
        beacon("0428c59e-25b7-4e9d-b3cd-d126a46e6e9d", 7, -58), beacon("11111111-2222-3333-4444-555555555555", 9, -40)), REGION);
  }

  /** Waits until the backend has count requests for this place, then a moment for any stray one. */
  private List<JSONObject> recorded(int count) throws InterruptedException {
    // Polls for up to about 5 s, idling the main looper so posted work runs. The extra 300 ms lets
    // a surplus request show up so exact counts fail on over-sending. With count 0 only that pause
    // applies.
    for (int i = 0; i < 50 && LocationTesting.recorded(place).size() < count; i++) {
      Thread.sleep(100);
      ShadowLooper.idleMainLooper();
    }
    Thread.sleep(300);
    ShadowLooper.idleMainLooper();
    return LocationTesting.recorded(place);
  }

  @Test
  public void positionsWaitForTheSyncIntervalUnlessFlushed() throws Exception {
    range();
    notifier.flush();
    range();
    range();

    // Exactly one request with two positions is expected; a request for the later ranging would
    // make the count two.
    List<JSONObject> sent = recorded(1);
    assertEquals(1, sent.size());
    assertEquals("array", sent.get(0).getJSONObject("query").getString("format"));
    JSONArray positions = sent.get(0).getJSONArray("body");
    assertEquals("the position ranged before the flush waited in the buffer", 2, positions.length());
    JSONObject position = positions.getJSONObject(1);
    JSONArray beacons = position.getJSONObject("measurements").getJSONArray("beacons");
    assertEquals("the other venue's beacon is left out", 2, beacons.length());
    assertEquals("7", beacons.getJSONObject(0).getString("minor"));
    assertEquals("sdk", position.getString("context"));
    assertEquals(sdk.getSdkContext().getUserInfo().getUserId(), position.optString("userId", null));
  }

  @Test
  public void inBackgroundPositionsWaitForTheLongerInterval() throws Exception {
    ActivityController<Activity> screen = Robolectric.buildActivity(Activity.class).setup();
    // Built before the activity pauses so that pause and stop flip isRunningInBackground, as the
    // next assert checks.
    new ZaptBackgroundManager(app);
    screen.pause().stop();
    assertEquals(Boolean.TRUE, sdk.isRunningInBackground);

    // A last sync 20 s ago sends nothing in background but does in foreground, so the background
    // interval is longer than 20 s and the foreground one is at most 20 s.
    long twentySecondsAgo = new Date().getTime() - 20000;
    ReflectionHelpers.setField(notifier, "lastCloudSync", twentySecondsAgo);
    range();
    assertEquals(0, recorded(0).size());

    screen.restart().start();
    assertEquals(Boolean.FALSE, sdk.isRunningInBackground);
    range();
    assertEquals(1, recorded(1).size());
  }

  @Test
  public void enteringTheVenueSyncsAtOnceAndLeavingItPostsAVisitExit() throws Exception {
    BeaconSyncMonitoringNotifier monitoring = BeaconSyncMonitoringNotifier.getInstance(app);
    // Entering the region makes the next ranging sync at once instead of waiting for the interval.
    monitoring.didEnterRegion(REGION);
    range();
    assertEquals(1, recorded(1).size());

    monitoring.didExitRegion(REGION);
    // The visit exit's body is a single object whose device field must be the SDK's device id.
    List<JSONObject> sent = recorded(2);
    assertEquals("/visitExit", sent.get(1).getString("path"));
    assertEquals(sdk.getSdkContext().getUserInfo().getDeviceId(), sent.get(1).getJSONObject("body").getString("device"));
  }
}
