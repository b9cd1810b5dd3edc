/*
 * Tests the app's method channel as Dart calls it, against the SFMCSdk that MainApplication
 * configures, along with the reader launch and push notification taps. Each test starts a fresh
 * host. SDK state is read back through state(), which waits for the SDK's callback, and
 * notification() passes a message through the SDK's NotificationManager so the posted notification
 * can be inspected.
 */
package com.velnolix.base.zenlefen_mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Intent;
import br.com.ralratro.mbleitornf.MBLBarcodeActivity;
import br.com.ralratro.mbleitornf.MBLeitorNF;
import com.salesforce.marketingcloud.notifications.NotificationManager;
import com.salesforce.marketingcloud.notifications.NotificationMessage;
import com.salesforce.marketingcloud.sfmcsdk.SFMCSdk;
import com.salesforce.marketingcloud.sfmcsdk.components.events.Event;
import java.util.List;
import java.util.Map;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import start.Host;

/** The app's own channel, as Dart calls it, and what MainApplication sets up. */
@RunWith(RobolectricTestRunner.class)
public class AppChannelTest {
  private static final String CHANNEL = "com.zenlefen.base.zenlefen_mobile";
  private Host host;

  @Before
  public void launch() {
    host = Host.launch();
  }

  /**
   * The one-element array carries the callback's value out of the lambda, and settle lets
   * requestSdk run that callback before the state is read.
   */
  private JSONObject state(String part) throws Exception {
    JSONObject[] state = new JSONObject[1];
    SFMCSdk.requestSdk(sdk -> state[0] = sdk.getSdkState());
    host.settle();
    return state[0].getJSONObject(part);
  }

  @Test
  public void applicationConfiguresTheSdkFromItsStringResources() {
    // Application id, server URL and MID come from the string resources, and geofencing is on.
    assertEquals(host.app().getString(R.string.applicationId), SFMCSdk.getConfig().applicationId);
    assertEquals(host.app().getString(R.string.serverUrl), SFMCSdk.getConfig().marketingCloudServerUrl);
    assertEquals(host.app().getString(R.string.mId), SFMCSdk.getConfig().mid);
    assertTrue(SFMCSdk.getConfig().geofencingEnabled);
  }

  @Test
  public void contactKeyAndFirstNameReachTheProfileAndComeBackConnected() throws Exception {
    // Each setter answers success; the profile then reports the key with status SUCCESS and holds
    // the first name as FirstName.
    assertEquals("success", host.call(CHANNEL, "setContactKey", "user-42").kind);
    assertEquals("success", host.call(CHANNEL, "setFirstName", "Ana").kind);
    Host.Reply reply = host.call(CHANNEL, "getIsConnectedAndContactKey", null);
    assertEquals(Map.of("contactKey", "user-42", "status", "SUCCESS"), reply.value);
    assertEquals("Ana", state("IDENTITY").getJSONObject("profileAttributes").getString("FirstName"));

    // Unlinking replaces the contact key with invalidateContactKey.
    host.call(CHANNEL, "unlinkUserFromMarketingCloud", null);
    reply = host.call(CHANNEL, "getIsConnectedAndContactKey", null);
    assertEquals("invalidateContactKey", ((Map<?, ?>) reply.value).get("contactKey"));
  }

  @Test
  public void pushGeofencingAndTokenFollowWhatDartEnabled() throws Exception {
    assertEquals("success", host.call(CHANNEL, "setEnablePush", null).kind);
    assertEquals("success", host.call(CHANNEL, "setGeoReference", null).kind);
    // setEnablePush and setGeoReference take no arguments, and they turn on push and geofence
    // messaging in the SDK's PUSH state.
    assertTrue(state("PUSH").getBoolean("pushEnabled"));
    assertTrue(state("PUSH").getBoolean("geofenceMessagingEnabled"));

    // getToken must return the SDK's push token, which is also logged under the TOKEN tag.
    String token = state("PUSH").getString("pushToken");
    assertEquals(token, host.call(CHANNEL, "getToken", null).value);
    assertTrue(ShadowLog.getLogsForTag("TOKEN").stream().anyMatch(log -> log.msg.equals(token)));
  }

  @Test
  public void mobileAppEventIsTrackedWithAndWithoutAttributes() {
    // Counting the events first lets the test take just the two it tracks, whatever was tracked
    // before.
    int before = SFMCSdk.getTrackedEvents().size();
    host.call(CHANNEL, "mobileAppEvent", Host.json("{\"eventName\": \"opened\"}"));
    host.call(CHANNEL, "mobileAppEvent",
        Host.json("{\"eventName\": \"bought\", \"attributes\": {\"store\": \"42\", \"total\": 10.5}}"));
    List<Event> events = SFMCSdk.getTrackedEvents().subList(before, before + 2);
    assertEquals("opened", events.get(0).name);
    assertTrue(events.get(0).attributes.isEmpty());
    assertEquals("bought", events.get(1).name);
    // Attribute values keep their JSON types, so total stays the number 10.5 beside the string
    // store.
    assertEquals(Map.of("store", "42", "total", 10.5), events.get(1).attributes);
  }

  @Test
  public void openQrcodeNfceOpensTheReaderWithTheKeyAndReportsItsResult() {
    List<Object> results = host.listen(CHANNEL + "/result");
    host.call(CHANNEL, "open_qrcode_nfce", Host.json("{\"apiKey\": \"reader-key\"}"));
    assertTrue(host.top() instanceof MBLBarcodeActivity);
    // The reader keeps the api key Dart sent, and a completed read reaches the result stream as a
    // response map.
    assertEquals("reader-key", MBLeitorNF.getInstance(host.main()).getApiKey());

    MBLeitorNF.getInstance(host.main()).getMBLeitorNFListener().completouLeituraComQrCode("https://nfce.example/q?p=1");
    assertEquals(Map.of("response", "https://nfce.example/q?p=1"), results.get(0));
  }

  @Test
  public void missingApiKeyAndUnknownMethodsAnswerDartWithAnError() {
    // A call without apiKey answers error, and an unknown method answers notImplemented.
    assertEquals("error", host.call(CHANNEL, "open_qrcode_nfce", Host.json("{}")).kind);
    assertEquals("notImplemented", host.call(CHANNEL, "open_native_screen", null).kind);
  }

  @Test
  public void tappingAPushOpensItsUrlOrElseTheApp() throws Exception {
    // A message with a URL opens it through ACTION_VIEW; one without a URL opens MainActivity and
    // still has a content title.
    Notification withUrl = notification(new NotificationMessage("Sale", "50% off", "https://mall.example/sale"));
    Intent opened = shadowOf(withUrl.contentIntent).getSavedIntent();
    assertEquals(Intent.ACTION_VIEW, opened.getAction());
    assertEquals("https://mall.example/sale", opened.getDataString());

    Notification plain = notification(new NotificationMessage("Hi", "Welcome", null));
    assertEquals(MainActivity.class.getName(),
        shadowOf(plain.contentIntent).getSavedIntent().getComponent().getClassName());
    assertNotNull(shadowOf(plain).getContentTitle());
  }

  private Notification notification(NotificationMessage message) {
    // handleMessage returns the id the notification was posted under, which is used to fetch it
    // from the shadow notification manager.
    int id = NotificationManager.handleMessage(host.app(), message);
    return shadowOf(host.app().getSystemService(android.app.NotificationManager.class)).getNotification(id);
  }
}
