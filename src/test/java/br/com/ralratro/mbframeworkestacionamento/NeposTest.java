/*
 * Drives the Nepos payment flows end to end under Robolectric. Each test starts the library
 * through the parking channel or through NeposHostActivity, then types, taps and scans on its
 * screens. It checks the rendered screen text, the responses sent back on the event channel, the
 * receipts kept in ReceiptStorage and the requests recorded by the local gateway on port 8705.
 * Setup runs in a fixed order: the gateway is ensured once per class, then each test launches a
 * fresh Host, listens for responses and picks a new garage id. Helpers build valid ticket numbers,
 * open the pay screen, register a card through the gateway's web form, and call the gateway
 * directly over HTTP to make orders as another session or phone would.
 */
package br.com.ralratro.mbframeworkestacionamento;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import br.com.ralratro.mbframeworkestacionamento.modelo.EstacionamentoPreferences;
import br.com.ralratro.mbframeworkestacionamento.modelo.MBGaragemNepos;
import br.com.ralratro.mbframeworkestacionamento.modelo.ParkingPayment;
import br.com.ralratro.mbframeworkestacionamento.util.ReceiptStorage;
import com.google.mlkit.vision.camera.CameraXSource;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import start.Host;
import start.StandInServers;

/**
 * The Nepos gateway's jobs from the start (Dart's open_parking_pay / open_parking_receipts, or a
 * host program's entry points) against the stand-in on 8705, then the rules they rest on.
 */
@RunWith(RobolectricTestRunner.class)
public class NeposTest {
  /**
   * Method channel the tests call; the response event channel is this name plus
   * /parking_response_event.
   */
  private static final String CHANNEL = "zenlefen_module_parking_channel";
  private static final String GATEWAY = "http://127.0.0.1:8705";
  /**
   * Counts the tests started in this class; its last digit goes into the garage id, so two tests
   * begun in the same second still get different ids.
   */
  private static int made;
  private Host host;
  private List<Object> responses;
  private String lot;

  @BeforeClass
  public static void servers() throws Exception {
    // Runs once before any test so that the gateway URL answers; all of the tests' direct HTTP
    // calls and recorded() checks go to this port.
    StandInServers.ensure(8705);
  }

  @Before
  public void launch() throws Exception {
    host = Host.launch();
    // Collects every message the library sends back on the event channel during this test. Tests
    // compare it with, for example, [{response=<ticket>}] after a paid order or [{response=erro}]
    // after a failed one.
    responses = host.listen(CHANNEL + "/parking_response_event");
    // Gives each test a fresh garage id, used as idGarage, in gateway paths and as the key for
    // stored receipts. With the clock at ...12345 s and made at 0, it is 9123450.
    lot = "9" + (System.currentTimeMillis() / 1000 % 100000) + (made++ % 10);
  }

  @After
  public void noImage() {
    // Clears the camera image that a scanning test set, so a later test does not read that image.
    System.clearProperty(CameraXSource.IMAGE_PROPERTY);
  }

  /** A ticket the stand-in knows (Luhn check digit), whose car came in `seconds` ago. */
  private static String ticket(int seconds) {
    return ticket("1", seconds);
  }

  /**
   * Appends the one check digit that makes the number pass the Luhn sum; the body is the prefix
   * plus the seconds padded to five digits. For ticket(60) the body is 100060, and check digit 0
   * gives a weighted sum of 7. The check digit counts once, so 3 brings the sum to 10 and the
   * ticket is 1000603.
   */
  private static String ticket(String prefix, int seconds) {
    String body = prefix + String.format("%05d", seconds);
    // The loop always ends: the check digit is added with weight 1, so exactly one of 0 to 9
    // brings the sum to a multiple of ten.
    for (int digit = 0; ; digit++) {
      int sum = 0;
      String candidate = body + digit;
      for (int i = 0; i < candidate.length(); i++) {
        // Walks from the rightmost digit. Every second digit from the right is doubled, and a
        // doubled value above 9 counts as d - 9, so an 8 in a doubled place adds 7.
        int d = (candidate.charAt(candidate.length() - 1 - i) - '0') * (i % 2 == 1 ? 2 : 1);
        sum += d > 9 ? d - 9 : d;
      }
      if (sum % 10 == 0) {
        return candidate;
      }
    }
  }

  private Map<String, Object> args() {
    // Map.of takes at most ten pairs, so these eleven entries are split over two calls; copying
    // them into a HashMap leaves the result mutable.
    Map<String, Object> args = new HashMap<>(Map.of("gatewayType", "nepos", "userId", "user-42",
        "coupons", "[]", "urlGateway", GATEWAY, "passwordGateway", "nepos-secret",
        "trackingId", "track-nepos", "idGarage", lot, "nameGarage", "Garagem Nepos"));
    args.putAll(Map.of("isLogoHidden", "0", "isPixOn", "1", "shoppingCode", "SC1"));
    return args;
  }

  private String screen() {
    return host.screen();
  }

  private void waitFor(String text, long ms) {
    // Puts the whole current screen text into the failure message.
    assertTrue("no " + text + " in " + screen(), host.waitFor(ms, () -> screen().contains(text)));
  }

  /**
   * Opens the pay flow from the channel and looks up the ticket; the final wait fails unless the
   * gateway knows that ticket.
   */
  private void lookUp(String ticket) {
    host.call(CHANNEL, "open_parking_pay", args());
    host.type("estacionamento_numero_ticket", ticket);
    host.tap("estacionamento_consultar_ticket");
    waitFor("PagarTicketNeposActivity", 3000);
  }

  private void registerCard(String number) throws IOException {
    registerCard(number, "12/30");
  }

  private void registerCard(String number, String expiry) throws IOException {
    host.tap("Cadastrar cartão");
    host.dialog("Continuar");
    // The card form is a web page the gateway serves under /Cartao/form/, shown inside
    // ExibirSiteNeposActivity.
    waitFor("ExibirSiteNeposActivity | Navegador | [web " + GATEWAY + "/Cartao/form/", 3000);
    host.form("number=" + number + "&holder=Ana+Souza&expiry=" + expiry + "&cvv=123");
    // Success shows the masked number ending in the card's last four digits, taken as
    // substring(12) of a 16-digit number: 4012888888881881 shows 1881. A number shorter than 12
    // digits would throw here.
    waitFor("**** **** **** " + number.substring(12) + " (VISA)", 6000);
  }

  private static String http(String method, String path, JSONObject body) throws IOException {
    return http(method, path, body, null);
  }

  /**
   * Calls the gateway as another client would. A form string is written instead of the JSON body
   * when both are given, and with neither nothing is written.
   */
  private static String http(String method, String path, JSONObject body, String form) throws IOException {
    HttpURLConnection connection = (HttpURLConnection) new URL(GATEWAY + path).openConnection();
    connection.setRequestMethod(method);
    // Redirect replies are returned as they are rather than followed.
    connection.setInstanceFollowRedirects(false);
    if (body != null || form != null) {
      connection.setDoOutput(true);
      connection.getOutputStream().write((form != null ? form : body.toString()).getBytes(StandardCharsets.UTF_8));
    }
    // HttpURLConnection throws from getInputStream for status 400 and above, so those bodies are
    // read from the error stream instead.
    try (InputStream in = connection.getResponseCode() < 400 ? connection.getInputStream() : connection.getErrorStream()) {
      return new String(in.readAllBytes(), StandardCharsets.UTF_8);
    }
  }

  /**
   * Returns true when the gateway recorded an IncluirPedido request whose JSON body names this
   * ticket as identificacaoMidia; bodies that are not JSON objects are skipped.
   */
  private static boolean ordered(String media) throws Exception {
    JSONArray recorded = StandInServers.recorded(8705);
    for (int i = 0; i < recorded.length(); i++) {
      Object body = recorded.getJSONObject(i).opt("body");
      if (recorded.getJSONObject(i).getString("path").startsWith("/Validacao/v1/IncluirPedido")
          && body instanceof JSONObject && media.equals(((JSONObject) body).optString("identificacaoMidia"))) {
        return true;
      }
    }
    return false;
  }

  @Test
  public void typedTicketShowsItsAmountAndAnUnknownOneIsRefused() {
    host.call(CHANNEL, "open_parking_pay", args());
    // 18007 fails the check sum that ticket() satisfies (7 + 7 + 0 + 0 + 1 = 15), and the test
    // expects the not-found message for it.
    host.type("estacionamento_numero_ticket", "18007");
    host.tap("estacionamento_consultar_ticket");
    waitFor(host.app().getString(R.string.mb_erro_conexao_ticket_nao_encontrado), 3000);
    host.dialog("OK");
    // A stay of two hours and one minute, for which the test expects R$ 15.00.
    String ticket = ticket(2 * 3600 + 60);
    host.type("estacionamento_numero_ticket", ticket);
    host.tap("estacionamento_consultar_ticket");
    waitFor("PagarTicketNeposActivity | Pagamento | " + ticket, 3000);
    assertTrue(screen(), screen().contains("R$ 15.00"));
  }

  @Test
  public void aScannedTicketIsLookedUp() {
    // the example's ticket: a QR code of https://estacionamento.example/saida?Card=27003
    System.setProperty(CameraXSource.IMAGE_PROPERTY, "examples/nepos-ticket.png");
    host.call(CHANNEL, "open_parking_pay", args());
    host.tap("estacionamento_scanner_ticket");
    host.permission(true);
    // The trailing " | " limits the match to the number 27003 read from the image, not a longer
    // number that starts with it.
    waitFor("PagarTicketNeposActivity | Pagamento | 27003 | ", 5000);
  }

  @Test
  public void anExpiredSessionIsRefusedBeforePaying() throws Exception {
    // The ticket is looked up one second before the hour, and the 1.5 s wait lets the stay pass
    // that mark. The test expects paying to be refused, no order to reach the gateway, and R$
    // 10.00 to show after OK.
    String ticket = ticket(3599);
    lookUp(ticket);
    host.waitMs(1500);
    host.tap("Pagar com Pix");
    waitFor(host.app().getString(R.string.mb_erro_ticket_expirado), 1000);
    assertFalse(ordered(ticket));
    host.dialog("OK");
    waitFor("R$ 10.00", 3000);
  }

  @Test
  public void aCardIsRegisteredThroughTheGatewayPageAndDeleted() throws Exception {
    lookUp(ticket(600));
    registerCard("4111111111111111");
    assertTrue(screen().contains("Apagar cartão"));
    host.tap("Apagar cartão");
    host.dialog("Sim");
    // After deletion the screen offers registration again and no longer shows the card's last
    // digits.
    assertTrue(screen(), screen().contains("Cadastrar cartão"));
    assertFalse(screen().contains("1111"));
  }

  @Test
  public void theTokenisedCardPaysAndTheReceiptIsStoredAndShown() throws Exception {
    String ticket = ticket(1800);
    lookUp(ticket);
    registerCard("4012888888881881");
    host.tap("Pagar");
    waitFor("ConfirmarPedidoNeposActivity | Pagamento | " + ticket, 3000);
    // Confirmation goes through the gateway, so the receipt gets a longer 15 s wait.
    waitFor("ReciboNeposActivity | Comprovante | " + ticket + " | R$ 5.00", 15000);
    assertTrue(screen().contains(host.app().getString(R.string.mb_forma_pagamento_credito)));
    // Exactly one response, carrying the ticket number, must reach the event channel.
    assertEquals(List.of(Map.of("response", ticket)).toString(), responses.toString());
    // The receipt is kept under user-42 and this test's garage id; its 500 cents match the R$ 5.00
    // shown.
    List<?> stored = ReceiptStorage.loadReceipts(host.app(), "user-42", lot, 0);
    assertEquals(1, stored.size());
    assertEquals(500, ((ParkingPayment) stored.get(0)).amountPaidCents);
  }

  @Test
  public void aDeclinedCardTakesTheOrderErrorPath() throws Exception {
    String ticket = ticket(900);
    lookUp(ticket);
    registerCard("4111111111111112");
    host.tap("Pagar");
    // The refusal comes while the order is placed. The test expects the transaction error dialog,
    // then the pay screen again after OK, no stored receipt and nothing on the event channel.
    waitFor(host.app().getString(R.string.mb_erro_transacao,
        host.app().getString(R.string.mb_erro_transacao_negada)), 3000);
    host.dialog("OK");
    assertTrue(screen(), screen().contains("PagarTicketNeposActivity | Pagamento | " + ticket + " | "));
    assertTrue(ReceiptStorage.loadReceipts(host.app(), "user-42", lot, 0).isEmpty());
    assertTrue(responses.isEmpty());
  }

  @Test
  public void aCardDeniedWhileTheOrderIsConfirmedEndsInAnError() throws Exception {
    String ticket = ticket(1000);
    lookUp(ticket);
    // This card registers with the expiry given here but is denied later, during order
    // confirmation. That ends with erro on the channel and no stored receipt.
    registerCard("4111111111111111", "01/24");
    host.tap("Pagar");
    waitFor("ConfirmarPedidoNeposActivity | Pagamento | " + ticket, 3000);
    waitFor("[dialog] | Erro | " + host.app().getString(R.string.mb_erro_transacao,
        host.app().getString(R.string.mb_erro_transacao_negada)), 10000);
    assertEquals(List.of(Map.of("response", "erro")).toString(), responses.toString());
    assertTrue(ReceiptStorage.loadReceipts(host.app(), "user-42", lot, 0).isEmpty());
    host.dialog("OK");
    assertTrue(screen(), screen().startsWith("PagarTicketNeposActivity"));
  }

  @Test
  public void pixIsPaidOnTheValidationPageAndTheReceiptShown() {
    String ticket = ticket(300);
    lookUp(ticket);
    host.type("pagamento_documento_pix", "11144477735");
    host.tap("Pagar com Pix");
    // The Pix page is the gateway's own page at /Pix/<garage>-<ticket>, opened in a web view; the
    // receipt then has up to 20 s to appear.
    waitFor("PagarTicketPixNeposActivity | Pagamento com Pix | [web " + GATEWAY + "/Pix/" + lot + "-" + ticket, 3000);
    waitFor("ReciboNeposActivity | Comprovante | " + ticket, 20000);
    assertTrue(screen().contains(host.app().getString(R.string.mb_forma_pagamento_pix)));
    assertEquals(List.of(Map.of("response", ticket)).toString(), responses.toString());
  }

  /** An order left pending by an earlier session (made here straight on the gateway). */
  private Intent pendingPix(String entrada) throws Exception {
    String ticket = ticket(1200);
    // The stay is looked up on the gateway before the order for it is placed.
    http("GET", "/Estadia/v1/" + lot + "/" + ticket, null);
    // The order's reply supplies identificacaoIntegracao and urlParaValidacao, which go into the
    // intent as a host would pass them.
    JSONObject order = new JSONObject(http("POST", "/Validacao/v1/IncluirPedido", new JSONObject()
        .put("idEstacionamento", lot).put("identificacaoMidia", ticket).put("valorEstadia", "500")
        .put("document", "").put("formaPagamento", 4)));
    // entrada picks how NeposHostActivity opens the flow; the tests use pix, pixFragmento and
    // fragmento.
    return new Intent(host.app(), NeposHostActivity.class).putExtra("entrada", entrada)
        .putExtra("urlGateway", GATEWAY).putExtra("idEstacionamento", lot).putExtra("trackingId", "track-host")
        .putExtra("identificacaoIntegracao", order.getString("identificacaoIntegracao"))
        .putExtra("identificacaoMidia", ticket).putExtra("urlValidacao", order.getString("urlParaValidacao"))
        .putExtra("valor", "500");
  }

  @Test
  public void aPendingPixIsReopenedAndPolledUntilPaid() throws Exception {
    host.main().startActivity(pendingPix("pix"));
    waitFor("PagarTicketPixNeposActivity | Pagamento com Pix | [web " + GATEWAY + "/Pix/" + lot, 3000);
    // Polling runs without any tap, so the test only waits up to 20 s for the receipt.
    waitFor("ReciboNeposActivity | Comprovante", 20000);
  }

  @Test
  public void leavingAReopenedPendingPixGoesBackToTheHostWithoutAsking() throws Exception {
    host.main().startActivity(pendingPix("pix"));
    waitFor("PagarTicketPixNeposActivity", 3000);
    // Back from a reopened pending Pix returns straight to the host, with no confirmation dialog.
    host.back();
    assertTrue(screen(), screen().startsWith("NeposHostActivity"));
  }

  @Test
  public void aPendingPixIsReopenedInTheHostsFragment() throws Exception {
    host.main().startActivity(pendingPix("pixFragmento"));
    // With pixFragmento the Pix page shows inside NeposHostActivity instead of in its own
    // activity.
    waitFor("NeposHostActivity | [web " + GATEWAY + "/Pix/" + lot, 3000);
    waitFor("ReciboNeposActivity | Comprovante", 20000);
  }

  @Test
  public void theLookupRunsInTheHostsFragment() {
    host.main().startActivity(new Intent(host.app(), NeposHostActivity.class).putExtra("entrada", "fragmento")
        .putExtra("urlGateway", GATEWAY).putExtra("idEstacionamento", lot).putExtra("trackingId", "track-host"));
    // Given only the gateway, garage and tracking extras, the lookup must show inside
    // NeposHostActivity under the title Garagem do host.
    waitFor("NeposHostActivity | Garagem do host", 6000);
    String ticket = ticket(60);
    host.type("estacionamento_numero_ticket", ticket);
    host.tap("estacionamento_consultar_ticket");
    waitFor("PagarTicketNeposActivity | Pagamento | " + ticket, 3000);
  }

  @Test
  public void theStatementListsStoredReceiptsAndFetchesOne() throws Exception {
    String ticket = ticket(2400);
    http("GET", "/Estadia/v1/" + lot + "/" + ticket, null);
    // Creates an order straight on the gateway; only its identificacaoIntegracao is kept, as the
    // id of the receipt stored below.
    String id = new JSONObject(http("POST", "/Validacao/v1/IncluirPedido", new JSONObject()
        .put("idEstacionamento", lot).put("identificacaoMidia", ticket).put("valorEstadia", "500")
        .put("document", "").put("formaPagamento", 4))).getString("identificacaoIntegracao");
    // stored as an earlier session's payment on this phone stored it
    EstacionamentoPreferences.saveGaragemNepos(host.app(), new MBGaragemNepos(GATEWAY, lot, "track-nepos", "Garagem Nepos", 0));
    // Stores a receipt with the current local time, that order id, 500 cents and 2 as the last
    // argument. The statement must list it as R$ 5.00, and tapping it must open the receipt for
    // the ticket.
    ReceiptStorage.saveReceipt(host.app(), "user-42", lot,
        new java.text.SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss").format(new java.util.Date()), id, 500, 2);
    host.call(CHANNEL, "open_parking_receipts", args());
    waitFor("ExtratoNeposActivity | Comprovantes | ", 3000);
    assertTrue(screen().contains("R$ 5.00"));
    host.tap("list 0");
    waitFor("ReciboNeposActivity | Comprovante | " + ticket, 3000);
  }

  @Test
  public void pixOrdersWithABadDocumentOrForAStayPaidMeanwhileAreRefused() throws Exception {
    String ticket = ticket(700);
    lookUp(ticket);
    host.type("pagamento_documento_pix", "12345678900");
    host.tap("Pagar com Pix");
    // The invalid document is refused at once, on the same screen, without waiting.
    assertTrue(screen(), screen().contains(host.app().getString(R.string.mb_cpf_cnpj_invalido)));
    // another phone pays the stay with a card meanwhile
    JSONObject token = new JSONObject(http("POST", "/Cartao/v1/SolicitarToken",
        new JSONObject().put("RedirectUrl", "https://www.redirect.example/").put("IdEstacionamento", lot)));
    // Posting the card form for tokenizationId lets ConsultarCartaoTokenizado return the token
    // used for the outside order.
    http("POST", "/Cartao/form/" + token.getString("tokenizationId"), null, "number=4111111111111111&expiry=12/30");
    JSONObject card = new JSONObject(http("GET", "/Cartao/v1/ConsultarCartaoTokenizado/" + token.getString("tokenizationId"), null));
    // The stay is paid from outside this session before the next Pix attempt.
    http("POST", "/Validacao/v1/IncluirPedidoComToken", new JSONObject().put("idEstacionamento", lot)
        .put("identificacaoMidia", ticket).put("valorEstadia", "500").put("token", card.getString("token")));
    // Waits 2.2 s, clears the bad document and tries Pix again. The test expects the
    // unexpected-error dialog, with the pay screen still underneath.
    host.waitMs(2200);
    host.type("pagamento_documento_pix", "");
    host.tap("Pagar com Pix");
    waitFor("[dialog] | Erro | " + host.app().getString(R.string.mb_erro_conexao_inesperado), 6000);
    assertTrue(screen().startsWith("PagarTicketNeposActivity"));
  }

  @Test
  public void scannedCodesGiveTheTicketNumber() throws Exception {
    host.call(CHANNEL, "open_parking_pay", args());
    // Three shapes of scanned text: a URL whose CARD query parameter holds the ticket with another
    // parameter after it, a URL ending in the ticket, and a bare number.
    String[] scans = {"https://estacionamento.example/saida?CARD=" + ticket(100) + "&x=1",
        "https://estacionamento.example/tickets/" + ticket(200), ticket("000000", 300)};
    // The third scan, reported with format 512 rather than 256, is expected on screen with a
    // leading 0 added.
    String[] seen = {ticket(100), ticket(200), "0" + ticket("000000", 300)};
    for (int i = 0; i < scans.length; i++) {
      // The lookup fragment is fetched again each round from whatever activity is on top after
      // back.
      ConsultaTicketFragment lookup = (ConsultaTicketFragment) ((EstacionamentoNeposActivity) host.top())
          .getSupportFragmentManager().getFragments().get(0);
      lookup.onBarcodeLido(new br.com.ralratro.mbframeworkestacionamento.barcode.BarcodeResult(scans[i], i == 2 ? 512 : 256, scans[i]));
      waitFor("PagarTicketNeposActivity | Pagamento | " + seen[i] + " |", 3000);
      host.back();
    }
    ConsultaTicketFragment lookup = (ConsultaTicketFragment) ((EstacionamentoNeposActivity) host.top())
        .getSupportFragmentManager().getFragments().get(0);
    lookup.onBarcodeLido(new br.com.ralratro.mbframeworkestacionamento.barcode.BarcodeResult("AB-12", 256, "AB-12"));
    // There is no screen change to wait for, so settle lets the error show before it is checked.
    host.settle();
    assertTrue(screen(), screen().contains(host.app().getString(R.string.mb_erro_ao_escanear_ticket)));
  }
}
