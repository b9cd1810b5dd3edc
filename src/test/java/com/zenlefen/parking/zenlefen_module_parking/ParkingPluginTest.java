/*
 * Drives the parking plug-in through its method channel as Dart would, one fresh app process per
 * test. Each test launches a Host, subscribes to the channel's analytics stream, then calls
 * open_parking_pay or open_parking_receipts with one gateway's arguments. It checks the reply, the
 * activity left on top and, for screens that open, the first analytics event. The remaining tests
 * cover a garage blocked after its first start, an unknown gateway type and a missing argument.
 */
package com.zenlefen.parking.zenlefen_module_parking;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import br.com.ralratro.mbframeworkestacionamento.EstacionamentoLinkcActivity;
import br.com.ralratro.mbframeworkestacionamento.EstacionamentoNeposActivity;
import br.com.ralratro.mbframeworkestacionamento.EstacionamentoWPSActivity;
import br.com.ralratro.mbframeworkestacionamento.ExtratoLinkcActivity;
import br.com.ralratro.mbframeworkestacionamento.ExtratoNeposActivity;
import br.com.ralratro.mbframeworkestacionamento.ExtratoWPSActivity;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;
import start.Host;
import start.StandInServers;

/**
 * The parking plug-in as Dart calls it: each gateway's lookup and statement screens open on a
 * garage's first start; the refused framework registration (a licence check) blocks the next one.
 */
@RunWith(RobolectricTestRunner.class)
public class ParkingPluginTest {
  private static final String CHANNEL = "zenlefen_module_parking_channel";
  private Host host;
  private List<Object> analytics;

  /**
   * Runs once for the whole class, before the first Host is launched.
   */
  @BeforeClass
  public static void servers() throws Exception {
    StandInServers.ensure(8701);
  }

  /**
   * Host.launch clears the last test's process singletons, so the analytics subscription must be
   * made again on each new Host; the returned list fills as events arrive.
   */
  @Before
  public void launch() throws Exception {
    host = Host.launch();
    analytics = host.listen(CHANNEL + "/analytics_event");
  }

  /**
   * Two Map.of calls are needed because Map.of takes at most ten pairs (ten here, eight more
   * below); the HashMap copy is mutable, which lets a test remove a key.
   */
  static Map<String, Object> wps(String trackingId) {
    Map<String, Object> args = new HashMap<>(Map.of("gatewayType", "wps", "userId", "user-42",
        "coupons", "[]", "urlGateway", "http://127.0.0.1:8703", "passwordGateway", "wps-secret",
        "trackingId", trackingId, "isPixOn", "1", "isLogoHidden", "0", "paymentZero", "0"));
    args.putAll(Map.of("minValuePromo", "0", "idCupom", "", "idPromo", "0", "titlePromo", "",
        "showAddCupom", "1", "idGarage", "12", "readerApiKey", "reader", "shoppingCode", "SC1"));
    return args;
  }

  static Map<String, Object> linkc() {
    return new HashMap<>(Map.of("gatewayType", "linkc", "userId", "user-42", "coupons", "[]",
        "urlGateway", "http://127.0.0.1:8704", "userGateway", "garagem@linkc.example",
        "passwordGateway", "linkc-secret", "trackingId", "track-linkc", "idGarage", "Garagem Linkc",
        "isLogoHidden", "0", "shoppingCode", "SC1"));
  }

  static Map<String, Object> nepos() {
    Map<String, Object> args = new HashMap<>(Map.of("gatewayType", "nepos", "userId", "user-42",
        "coupons", "[]", "urlGateway", "http://127.0.0.1:8705", "passwordGateway", "nepos-secret",
        "trackingId", "track-nepos", "idGarage", "77", "nameGarage", "Garagem Nepos"));
    args.putAll(Map.of("isLogoHidden", "0", "isPixOn", "1", "shoppingCode", "SC1"));
    return args;
  }

  /**
   * Host.call settles the main looper before it returns, so the reply and any activity started in
   * response are already in place when the asserts run.
   */
  private void opens(String method, Map<String, Object> args, Class<? extends Activity> screen)
      throws Exception {
    Host.Reply reply = host.call(CHANNEL, method, args);
    // both answer at once, open_parking_receipts with no value
    assertEquals("success", reply.kind);
    // Only the pay call answers with a value ("open_parking_pay_called"); for receipts the
    // expected value is null.
    assertEquals(method.equals("open_parking_pay") ? "open_parking_pay_called" : null, reply.value);
    assertSame(screen, host.top().getClass());
    // Analytics may arrive after the reply, so this polls for up to 2000 ms and then checks only
    // the first event.
    assertTrue(host.waitFor(2000, () -> !analytics.isEmpty()));
    assertEquals("screen", ((Map<?, ?>) analytics.get(0)).get("type"));
  }

  @Test
  public void wpsPayOpensTheTicketLookup() throws Exception {
    opens("open_parking_pay", wps("track-wps"), EstacionamentoWPSActivity.class);
  }

  @Test
  public void wpsReceiptsOpenTheStatement() throws Exception {
    opens("open_parking_receipts", wps("track-wps"), ExtratoWPSActivity.class);
  }

  @Test
  public void linkcPayOpensTheTicketLookup() throws Exception {
    opens("open_parking_pay", linkc(), EstacionamentoLinkcActivity.class);
  }

  @Test
  public void linkcReceiptsOpenTheStatement() throws Exception {
    opens("open_parking_receipts", linkc(), ExtratoLinkcActivity.class);
  }

  @Test
  public void neposPayOpensTheTicketLookup() throws Exception {
    opens("open_parking_pay", nepos(), EstacionamentoNeposActivity.class);
  }

  @Test
  public void neposReceiptsOpenTheStatement() throws Exception {
    opens("open_parking_receipts", nepos(), ExtratoNeposActivity.class);
  }

  @Test
  public void aRefusedRegistrationBlocksTheGaragesNextStart() {
    // A tracking id unique to this run, so the blocked flag read on the second start can only come
    // from this test's first start.
    String trackingId = "track-blocked-" + System.nanoTime();
    host.call(CHANNEL, "open_parking_pay", wps(trackingId));
    assertSame(EstacionamentoWPSActivity.class, host.top().getClass());
    // Polls for up to 5000 ms until the block preference holds true under this tracking id;
    // getBoolean reads false while the key is unset.
    assertTrue(host.waitFor(5000, () -> host.app().getSharedPreferences(
        "MBFrameworkEstacionamentoBloqueioGaragem", Context.MODE_PRIVATE).getBoolean(trackingId, false)));
    // Leaving the lookup screen puts the main activity back on top before the second start.
    host.back();

    // The same garage is started again: it should only show a toast ending in "Garagem Bloqueada",
    // and the main activity should stay on top.
    host.call(CHANNEL, "open_parking_pay", wps(trackingId));
    assertTrue(host.waitFor(5000, () -> ShadowToast.getTextOfLatestToast() != null
        && ShadowToast.getTextOfLatestToast().endsWith("Garagem Bloqueada")));
    assertSame(host.main(), host.top());
  }

  @Test
  public void anUnknownGatewayGetsTheEmptyReplyAndOpensNothing() {
    // No branch handles the gateway type "acme", so the call gets notImplemented and no screen is
    // started.
    Host.Reply reply = host.call(CHANNEL, "open_parking_pay",
        Map.of("gatewayType", "acme", "userId", "user-42", "coupons", "[]"));
    assertEquals("notImplemented", reply.kind);
    assertSame(host.main(), host.top());
  }

  @Test
  public void aMissingArgumentGetsAnErrorReplyAndOpensNothing() {
    // Without urlGateway the receipts call is answered with an error whose message is null, with
    // no toast and no screen opened.
    Map<String, Object> args = wps("track-wps");
    args.remove("urlGateway");
    Host.Reply reply = host.call(CHANNEL, "open_parking_receipts", args);
    assertEquals("error", reply.kind);
    assertNull(reply.message);
    assertSame(host.main(), host.top());
    assertFalse(ShadowToast.shownToastCount() > 0);
  }
}
