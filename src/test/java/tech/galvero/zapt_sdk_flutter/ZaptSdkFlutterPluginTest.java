/*
 * Runs the plugin as Dart would, through a launched Host: method calls on the zapt_sdk_flutter
 * channel, event streams, permission answers, beacon readings and zapt_web_view platform views. It
 * then checks the permission requests, the requests LocationTesting records per place, saved
 * preferences, logs, dialogs and the page's JavaScript. Every test starts from
 * LocationTesting.newProcess and a new Host. The ranging helper is the shared setup: readings
 * first, then initialize, then a granted permission.
 */
package tech.galvero.zapt_sdk_flutter;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.speech.tts.TextToSpeech;
import android.webkit.WebView;
import io.flutter.plugin.platform.PlatformView;
import java.util.List;
import java.util.Map;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowTextToSpeech;
import start.Device;
import start.Host;
import tech.galvero.sdk.location.LocationTesting;

/** The jobs of channel zapt_sdk_flutter and of the zapt_web_view platform view, as Dart runs them. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {Device.Page.class, Device.Speech.class})
public class ZaptSdkFlutterPluginTest {
  // Carries every SDK method call; each platform view gets its own zapt_web_view_<id> channel
  // instead.
  private static final String CHANNEL = "zapt_sdk_flutter";
  // The user id the SDK is expected to report, both in the initializeSDK announcement and as
  // userId in map links.
  private static final String ANDROID_ID = "5f2b9c0e7a1d4e63";
  // Unique per test instance because LocationTesting looks up recorded requests by place.
  private final String place = "mall-" + System.nanoTime();
  private Host host;

  @Before
  public void launch() {
    LocationTesting.newProcess();
    host = Host.launch();
  }

  // Parses arguments as JSON unless null and fails the test, quoting the reply, unless it
  // succeeded; tests that expect an error call host.call directly.
  private Object call(String method, String arguments) {
    Host.Reply reply = host.call(CHANNEL, method, arguments == null ? null : Host.json(arguments));
    assertEquals(reply.toString(), "success", reply.kind);
    return reply.value;
  }

  // Permissions of the main activity's most recent request, or null when it has made none.
  private String[] lastAsked() {
    ShadowActivity.PermissionsRequest request = shadowOf(host.main()).getLastRequestedPermission();
    return request == null ? null : request.requestedPermissions;
  }

  /** Two of the venue's beacons and one of another venue; the SDK is initialized and ranging. */
  private void ranging() {
    // Readings are set before initialize; the entries without a uuid come back carrying the uuid
    // the listener test checks.
    host.beacons(Host.json("[{\"major\": 1, \"minor\": 2, \"rssi\": -71}, {\"major\": 1, \"minor\": 7, \"rssi\": -58},"
        + " {\"uuid\": \"11111111-2222-3333-4444-555555555555\", \"major\": 9, \"minor\": 9, \"rssi\": -40}]"));
    call("initialize", place);
    host.permission(true);
  }

  @Test
  public void initializeAsksForLocationAndScanningAndAnnouncesTheDevice() throws Exception {
    assertEquals(true, call("initialize", place));

    // Fine location and Bluetooth scanning are asked in one request, in this order.
    assertArrayEquals(new String[] {Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.BLUETOOTH_SCAN}, lastAsked());
    assertTrue(host.waitFor(5000, () -> LocationTesting.paths(place).contains("/initializeSDK")));
    // The first recorded request is the announcement; its body is an array whose first element
    // names the sdk context and the user id.
    JSONObject announced = LocationTesting.recorded(place).get(0).getJSONArray("body").getJSONObject(0);
    assertEquals("sdk", announced.getString("context"));
    assertEquals(ANDROID_ID, announced.getString("userId"));
    call("initialize", place);
    // A fixed wait, since waitFor can only show that something arrived, not that nothing more
    // does.
    host.waitMs(300);
    assertEquals("a second initialize is dropped", 1, LocationTesting.paths(place).size());
  }

  @Test
  public void listenersGetTheVenuesBeaconsStrongestFirstUntilRemoved() {
    call("addListener", "zapt_beacons");
    List<Object> events = host.listen("zapt_beacons");
    ranging();

    assertTrue(host.waitFor(5000, () -> !events.isEmpty()));
    List<?> beacons = (List<?>) events.get(0);
    // Only the two venue readings arrive and they are ordered by rssi: -58 comes before -71, so
    // minor 7 leads; the rssi is a double although given as an integer.
    assertEquals(2, beacons.size());
    Map<?, ?> strongest = (Map<?, ?>) beacons.get(0);
    assertEquals(7, strongest.get("minor"));
    assertEquals(-58.0, strongest.get("rssi"));
    assertEquals("0428c59e-25b7-4e9d-b3cd-d126a46e6e9d", strongest.get("uuid"));

    // Events is cleared first so a batch from before removal doesn't count; 2.5 s with none shows
    // the stream stopped.
    call("removeLocationListener", null);
    events.clear();
    host.waitMs(2500);
    assertTrue(events.isEmpty());
  }

  @Test
  public void setVisitableIsKeptAndSent() throws Exception {
    ranging();
    String other = place + "-b";
    call("setVisitable", other);

    // The visitable is stored as JSON under ZAPT_USER_INFO_KEY in the SDK's private preferences,
    // and the next publish goes to the new place.
    String saved = host.app().getSharedPreferences("ZAPT_SDK_PREFERENCES", Context.MODE_PRIVATE)
        .getString("ZAPT_USER_INFO_KEY", null);
    assertEquals(other, new JSONObject(saved).getString("visitableId"));
    assertTrue(host.waitFor(5000, () -> LocationTesting.paths(other).contains("/publish")));
    // The trailing & checks that placeId is a whole parameter followed by another, not a prefix of
    // a longer id.
    assertTrue("the map link names it", ((String) call("getMapLink", "{\"placeId\": \"" + other + "\"}"))
        .contains("placeId=" + other + "&"));
  }

  @Test
  public void stopEndsScanningAndAllowsANewStart() {
    call("addListener", "zapt_beacons");
    List<Object> events = host.listen("zapt_beacons");
    ranging();
    assertTrue(host.waitFor(5000, () -> !events.isEmpty()));

    call("stop", null);
    events.clear();
    host.waitMs(2500);
    assertTrue(events.isEmpty());
    // The same listener gets events again after a new initialize, so stop leaves listeners
    // registered.
    call("initialize", place);
    assertTrue(host.waitFor(5000, () -> !events.isEmpty()));
  }

  @Test
  public void mapLinkWithAndWithoutOptionsOrPlace() {
    // An empty placeId yields an empty link and raises no permission request.
    assertEquals("", call("getMapLink", "{\"placeId\": \"\"}"));
    assertNull("an empty place starts nothing", lastAsked());

    // Expected link is placeId then userId; each option is appended as &key=value, so floor 2 adds
    // &floor=2, and without placeId the call replies error.
    String base = "https://app.mapvendor.example/#/map?placeId=" + place + "&userId=" + ANDROID_ID;
    assertEquals(base, call("getMapLink", "{\"placeId\": \"" + place + "\"}"));
    assertEquals(base + "&floor=2",
        call("getMapLink", "{\"placeId\": \"" + place + "\", \"options\": {\"floor\": \"2\"}}"));
    assertEquals("error", host.call(CHANNEL, "getMapLink", Host.json("{\"options\": {\"floor\": \"2\"}}")).kind);
  }

  @Test
  public void requestPermissionsAsksOnceThenRespectsARefusal() {
    call("requestPermissions", null);
    assertArrayEquals(new String[] {Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.BLUETOOTH_SCAN}, lastAsked());

    // After the refusal the next call still succeeds but asks nothing: the last request is the
    // very same object.
    host.permission(false);
    ShadowActivity.PermissionsRequest refused = shadowOf(host.main()).getLastRequestedPermission();
    assertEquals(true, call("requestPermissions", null));
    assertSame("refused, it is not asked again", refused, shadowOf(host.main()).getLastRequestedPermission());
  }

  @Test
  public void withLocationAlreadyGrantedBluetoothScanningIsStillAsked() {
    // With fine location already held, the request still names both permissions, not only the
    // missing one.
    shadowOf(host.app()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
    call("requestPermissions", null);
    assertArrayEquals(new String[] {Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.BLUETOOTH_SCAN}, lastAsked());
  }

  @Test
  public void backgroundLocationIsAskedAfterFineLocationThenExplained() {
    String texts = "{\"titleAlert\": \"Localização\", \"messageAlert\": \"Sempre\", \"titleNoGranted\": \"Sem permissão\","
        + " \"messageNoGranted\": \"Limitado\"}";
    // Background location needs fine location first, so the first call asks only for that; after a
    // refusal the next call shows the titleNoGranted and messageNoGranted texts.
    call("requestPermissionsBackground", texts);
    assertArrayEquals(new String[] {Manifest.permission.ACCESS_FINE_LOCATION}, lastAsked());
    host.permission(false);
    call("requestPermissionsBackground", texts);
    assertTrue(host.screen().contains("Sem permissão | Limitado"));
    host.dialog("OK");

    // With fine location granted, the titleAlert explanation comes first and no request is made
    // until its OK is pressed; only then is background location asked, alone.
    shadowOf(host.app()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
    ShadowActivity.PermissionsRequest before = shadowOf(host.main()).getLastRequestedPermission();
    call("requestPermissionsBackground", texts);
    assertTrue(host.screen().contains("Localização | Sempre"));
    assertSame("asked once the explanation is read", before, shadowOf(host.main()).getLastRequestedPermission());
    host.dialog("OK");
    assertArrayEquals(new String[] {Manifest.permission.ACCESS_BACKGROUND_LOCATION}, lastAsked());
  }

  @Test
  public void debugTurnsTheSdksLogsOn() {
    call("setVisitable", place);
    assertFalse(ShadowLog.getLogsForTag("tech.galvero.sdk.location.ZaptUserInfo").stream()
        .anyMatch(log -> log.msg.equals("Saving user locally")));

    // Until setDebug gets true, the SDK's ZaptUserInfo logs stay off; a null argument replies
    // error.
    call("setDebug", "true");
    call("setVisitable", place);
    assertTrue(ShadowLog.getLogsForTag("tech.galvero.sdk.location.ZaptUserInfo").stream()
        .anyMatch(log -> log.msg.equals("Saving user locally")));
    assertEquals("a missing argument", "error", host.call(CHANNEL, "setDebug", null).kind);
  }

  @Test
  public void syncingOffForBothKindsPublishesNothing() throws Exception {
    // With both kinds off, 2.5 s of ranging sends only the initializeSDK announcement.
    call("setDisableSyncingForAnalytics", "true");
    call("setDisableSyncingForPositioning", "true");
    ranging();
    host.waitMs(2500);
    assertEquals(List.of("/initializeSDK"), LocationTesting.paths(place));

    // Turning positioning back on starts publishing; the publish, recorded second, carries both
    // flags as they now stand and the two venue readings.
    call("setDisableSyncingForPositioning", "false");
    assertTrue(host.waitFor(5000, () -> LocationTesting.paths(place).contains("/publish")));
    JSONObject position = LocationTesting.recorded(place).get(1).getJSONObject("body");
    assertFalse(position.getBoolean("disableSyncingForPositioning"));
    assertTrue(position.getBoolean("disableSyncingForAnalytics"));
    assertEquals(2, position.getJSONObject("measurements").getJSONArray("beacons").length());
  }

  @Test
  public void webViewLoadsRunsScriptsAndTalksOverItsChannels() {
    WebView web = (WebView) host.view("zapt_web_view", 3, Host.json("{\"initialURL\": \"https://map.example/a\","
        + " \"injectedJavaScript\": \"window.ready = true\", \"javascriptChannels\": [\"MapChannel\"]}")).getView();
    assertEquals("https://map.example/a", shadowOf(web).getLastLoadedUrl());

    // When the page reports it loaded, Dart hears the URL on on-page_finished_3 and the injected
    // script runs wrapped in a function, with a semicolon added.
    host.page(3, "loaded", null);
    assertEquals(List.of("https://map.example/a"), host.messagesOf("on-page_finished_3"));
    assertEquals("(function() {\nwindow.ready = true;\n})();", shadowOf(web).getLastEvaluatedJavascript());

    // A message posted on a declared JavaScript channel reaches Dart unchanged on the channel of
    // that name.
    host.page(3, "MapChannel.postMessage", "{\"route\": 42}");
    assertEquals(List.of("{\"route\": 42}"), host.messagesOf("MapChannel"));

    assertEquals("success", host.call("zapt_web_view_3", "loadURL", "https://map.example/b").kind);
    assertEquals("https://map.example/b", shadowOf(web).getLastLoadedUrl());
    // The reply's value is filled only once the page sends its result, here the JSON string Piso 2
    // in quotes.
    Host.Reply value = host.call("zapt_web_view_3", "runJavascript", "document.title");
    assertEquals("document.title", shadowOf(web).getLastEvaluatedJavascript());
    host.page(3, "reply", "\"Piso 2\"");
    assertEquals("\"Piso 2\"", value.value);
    assertEquals("notImplemented", host.call("zapt_web_view_3", "goBack", null).kind);
  }

  @Test
  public void pageSpeaksThroughAndroidTtsAndHearsItsProgressUntilDisposed() {
    PlatformView view = host.view("zapt_web_view", 4, Host.json("{\"initialURL\": \"\"}"));
    WebView web = (WebView) view.getView();
    // An empty initialURL loads about:blank.
    assertEquals("about:blank", shadowOf(web).getLastLoadedUrl());

    // The page's AndroidTTS.speak returns the engine's code and speaks the text, and the page is
    // sent a ttsAndroidFinish event whose detail is the utteranceID.
    assertEquals(TextToSpeech.SUCCESS, host.page(4, "AndroidTTS.speak", "{\"text\": \"Vire à direita\", \"utteranceID\": \"turn-1\"}"));
    ShadowTextToSpeech engine = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance());
    assertEquals("Vire à direita", engine.getLastSpokenText());
    assertEquals("var event = new CustomEvent(\"ttsAndroidFinish\",{detail:\"turn-1\"});window.dispatchEvent(event);",
        shadowOf(web).getLastEvaluatedJavascript());

    host.page(4, "AndroidTTS.stop", null);
    assertTrue(engine.isStopped());
    // AndroidTTS.stop only stops the engine; disposing the view shuts it down.
    view.dispose();
    assertTrue(engine.isShutdown());
  }
}
