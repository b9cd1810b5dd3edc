/*
 * Walks the WPS jobs started from the parking channel with gatewayType wps, through the
 * framework's own screens, against the gateways WpsRig serves. Each test gets a fresh rig, its
 * Host and a unique id. WpsRig.args(id, coupons) carries that id into the start, and the
 * registration sent to port 8701 must carry it as token. Checks combine screen text and view
 * contents, the responses WpsRig collects from the event channel, and the request bodies recorded
 * by the gateways on ports 8701 and 8703, which sent filters by path and one body field.
 */
package br.com.ralratro.mbframeworkestacionamento;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.pm.PackageManager;
import android.hardware.camera2.CameraManager;
import android.widget.TextView;
import br.com.ralratro.mbleitornf.MBLBarcodeActivity;
import java.util.Map;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import start.Host;

/**
 * The WPS jobs as Dart starts them (open_parking_pay / open_parking_receipts with gatewayType
 * "wps"), walked on the framework's screens against the stand-in gateway.
 */
@RunWith(RobolectricTestRunner.class)
public class WpsJobsTest {
  private WpsRig rig;
  private Host host;
  private String id;

  @Before
  public void launch() throws Exception {
    rig = new WpsRig();
    host = rig.host;
    // Unique per test, so the registration count for this id is not disturbed by earlier tests.
    id = "wps-" + System.nanoTime();
  }

  private String text(String view) {
    return ((TextView) host.view(view)).getText().toString();
  }

  /**
   * Returns the JSON bodies recorded on a port whose path ends with the given path and whose key
   * field equals value. Requests without a JSON object body are skipped, and a missing key reads
   * as an empty string.
   */
  private JSONArray sent(int port, String path, String key, String value) throws Exception {
    JSONArray all = WpsRig.recorded(port), found = new JSONArray();
    for (int i = 0; i < all.length(); i++) {
      JSONObject r = all.getJSONObject(i);
      JSONObject body = r.optJSONObject("body");
      if (r.getString("path").endsWith(path) && body != null && value.equals(body.optString(key))) {
        found.put(body);
      }
    }
    return found;
  }

  @Test
  public void aTypedTicketShowsItsFareAndEntry_andTheStartRegistersAndSendsMetrics() throws Exception {
    String ticket = WpsRig.ticket(125, null);
    rig.payScreen(id, ticket);
    assertEquals(ticket, text("pagamento_numero_ticket"));
    assertFalse(text("pagamento_entrada_ticket").isEmpty());
    assertTrue(host.screen(), host.screen().contains("R$ 12.00"));
    // Starting the flow must register this id exactly once on port 8701.
    assertEquals(1, sent(8701, "/api/v1/frameworks", "token", id).length());
    // Metrics may arrive after the screen shows, so they are polled; an error while reading the
    // recorded list counts as not yet sent.
    assertTrue(host.waitFor(3000, () -> {
      try {
        return sent(8701, "/api/v1/metricas", "ticket", ticket).length() > 0;
      } catch (Exception e) {
        return false;
      }
    }));
  }

  @Test
  public void aScannedTicketIsLookedUpByTheNumberInItsCode() throws Exception {
    // on a phone whose only camera is the back one the scanner uses
    shadowOf(host.app().getSystemService(CameraManager.class)).removeCamera("1");
    shadowOf(host.app().getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_FRONT, false);
    String ticket = WpsRig.ticket(310, null);
    // The ticket sits in the tkt query parameter of the scanned URL.
    WpsRig.camera("https://wps.example/ticket?tkt=" + ticket);
    host.call(WpsRig.CHANNEL, "open_parking_pay", WpsRig.args(id, "[]"));
    host.tap("estacionamento_scanner_ticket");
    host.permission(true);
    assertTrue(rig.waitForTop(PagarTicketWPSActivity.class));
    assertEquals(ticket, text("pagamento_numero_ticket"));
    assertTrue(host.screen().contains("R$ 21.00"));
  }

  @Test
  public void aScannedCodeWithoutATicketShowsTheScanError() throws Exception {
    // A code with no ticket number must leave the lookup screen on top and show the scan error.
    WpsRig.camera("mailto:estacionamento@shopping.example");
    host.call(WpsRig.CHANNEL, "open_parking_pay", WpsRig.args(id, "[]"));
    host.tap("estacionamento_scanner_ticket");
    host.permission(true);
    String error = host.app().getString(R.string.mb_erro_ao_escanear_ticket);
    assertTrue(host.waitFor(8000, () -> host.screen().contains(error)));
    assertTrue(host.top() instanceof EstacionamentoWPSActivity);
  }

  @Test
  public void aPromotionForFiscalReceiptsTakesTheReceiptReadersCode() throws Exception {
    // A 44-digit code: 25 fixed digits, then nanoTime modulo 10^16 zero-padded to 19 digits, so
    // each run sends a new one.
    String key = "3526121234567800019065001" + String.format("%019d", System.nanoTime() % 10_000_000_000_000_000L);
    rig.payScreen(id, WpsRig.ticket(125, null));
    host.tap("banner_descontos_estacionamento_include");
    assertTrue(host.waitFor(5000, () -> host.screen().contains("Compras: R$ 6,00 de desconto")));
    host.press("Compras: R$ 6,00 de desconto");
    // Set before the send button so that the receipt reader opened next reads this code.
    WpsRig.camera("https://nfce.example/qrcode?p=" + key + "|2|1|17|52.50|6d4a|1|9f1c2b");
    host.press("Enviar cupom fiscal");
    assertTrue(rig.waitForTop(MBLBarcodeActivity.class));
    host.permission(true);
    assertTrue(host.waitFor(8000, () -> host.screen().contains("Concluir e ativar desconto")));
    host.dialog("Concluir e ativar desconto");
    assertTrue(rig.waitForTop(PagarTicketWPSActivity.class));
    assertTrue(host.screen(), host.screen().contains("- R$ 6.00"));
    // The last ticket request with idPromocao 23 must carry the scanned code in notas[0].
    JSONArray lookups = sent(8703, "/2/ticket", "idPromocao", "23");
    assertTrue(lookups.getJSONObject(lookups.length() - 1).getJSONArray("notas").getString(0).contains(key));
  }

  @Test
  public void aWrongTicketNumberShowsTheGatewaysMessage() {
    host.call(WpsRig.CHANNEL, "open_parking_pay", WpsRig.args(id, "[]"));
    host.type("estacionamento_numero_ticket", "999999999999");
    host.tap("estacionamento_consultar_ticket");
    assertTrue(host.waitFor(5000, () -> host.screen().contains("Ticket 999999999999 não encontrado")));
    assertTrue(host.top() instanceof EstacionamentoWPSActivity);
  }

  @Test
  public void aListedPromotionIsAppliedAndRemoved() throws Exception {
    rig.payScreen(id, WpsRig.ticket(125, null));
    host.tap("banner_descontos_estacionamento_include");
    assertTrue(host.waitFor(5000, () -> host.screen().contains("Lojista: R$ 5,00 de desconto")));
    host.press("Lojista: R$ 5,00 de desconto");
    host.press("Utilizar desconto");
    // The R$ 12.00 fare less the R$ 5,00 promotion gives R$ 7.00, and removing the promotion
    // restores R$ 12.00.
    assertTrue(host.waitFor(5000, () -> host.screen().contains("- R$ 5.00")));
    assertTrue(host.screen().contains("R$ 7.00"));
    host.press(host.app().getString(R.string.mb_acao_remover_desconto));
    assertTrue(host.waitFor(5000, () -> !host.screen().contains("- R$ 5.00")));
    assertTrue(host.screen().contains("R$ 12.00"));
  }

  @Test
  public void aHostCouponIsAppliedAndRemoved() throws Exception {
    // Host coupons arrive as a JSON array string; this R$ 4,00 coupon takes the fare from R$ 12.00
    // to R$ 8.00.
    String coupons = "[{\"title\": \"Cupom do app\", \"idCupom\": \"C31\", \"description\": \"R$ 4,00\","
        + " \"idPromo\": \"31\", \"endDate\": \"2027-12-31\", \"urlPicture\": \"\"}]";
    host.call(WpsRig.CHANNEL, "open_parking_pay", WpsRig.args(id, coupons));
    host.type("estacionamento_numero_ticket", WpsRig.ticket(125, null));
    host.tap("estacionamento_consultar_ticket");
    assertTrue(rig.waitForTop(PagarTicketWPSActivity.class));
    host.press("Adicionar cupom");
    assertTrue(rig.waitForTop(ListarCuponsEstacionamentoWPSActivity.class));
    host.press("Adicionar");
    assertTrue(host.waitFor(5000, () -> host.screen().contains("R$ 8.00")));
    assertTrue(host.screen().contains("Cupom do app"));
    host.press(host.app().getString(R.string.mb_acao_remover_cupom));
    assertTrue(host.waitFor(5000, () -> !host.screen().contains("R$ 8.00")));
    assertTrue(host.screen().contains("R$ 12.00"));
  }

  @Test
  public void aNewCardPaysAndIsSaved_thenTheSavedCardPaysWithItsCode_andTheStatementShowsIt() throws Exception {
    String first = WpsRig.ticket(125, null), second = WpsRig.ticket(310, null);
    rig.payScreen(id, first);
    rig.typeCard("4111111111111111");
    // Ticked so that the card is saved for the second payment.
    host.tap("pagamento_guardar_cartao_check");
    host.press("Pagar");
    assertTrue(rig.waitForTop(ComprovantePagamentoEstacionamentoActivity.class));
    assertEquals(Map.of("response", "payment_success"), rig.responses.get(0));
    assertTrue(host.waitFor(3000, () -> {
      try {
        // The first payment must produce a metrics body that mentions pagamento_ticket.
        return sent(8701, "/api/v1/metricas", "ticket", first).toString().contains("\"pagamento_ticket\"");
      } catch (Exception e) {
        return false;
      }
    }));
    host.back();

    host.type("estacionamento_numero_ticket", second);
    host.tap("estacionamento_consultar_ticket");
    assertTrue(rig.waitForTop(PagarTicketWPSActivity.class));
    // The saved card shows masked down to its last four digits and pays after only its security
    // code is entered.
    assertTrue(host.screen().contains("XXXX-XXXX-XXXX-1111"));
    host.press("Pagar");
    host.type("numero_codigo_seguranca", "321");
    host.dialog("OK");
    assertTrue(rig.waitForTop(ComprovantePagamentoEstacionamentoActivity.class));
    JSONArray paid = sent(8703, "/2/pagamento", "numeroTicket", second);
    // The saved card goes to the gateway as a token beginning tok_.
    assertTrue(paid.getJSONObject(0).getString("cartaoCriptografado").startsWith("tok_"));
    host.back();

    host.menu("menu_bt_comprovantes");
    // The statement's R$ 12.00 entry is the first ticket, since the second ticket's fare shows as
    // R$ 21.00 in the scan test.
    assertTrue(host.waitFor(5000, () -> host.screen().contains("R$ 12.00")));
    host.press("R$ 12.00");
    assertTrue(rig.waitForTop(ReciboWPSActivity.class));
    assertEquals(first, text("recibo_numero_ticket"));
  }

  @Test
  public void anEmptyCardFieldAndARefusedCardTakeTheErrorPaths() throws Exception {
    String ticket = WpsRig.ticket(125, null);
    rig.payScreen(id, ticket);
    host.press("Pagar");
    // An empty card form is refused on the phone: the dialog shows and no payment request for the
    // ticket reaches port 8703.
    assertTrue(host.screen().contains(host.app().getString(R.string.mb_campos_cartao_vazios)));
    host.dialog("OK");
    assertEquals(0, sent(8703, "/2/pagamento", "numeroTicket", ticket).length());

    // The gateway refuses this card number. The issuer's message shows, erro goes out on the
    // channel, and the pay screen stays on top.
    rig.typeCard("4000000000000002");
    host.press("Pagar");
    assertTrue(host.waitFor(5000, () -> host.screen().contains("Transação negada pelo emissor do cartão")));
    assertEquals(Map.of("response", "erro"), rig.responses.get(0));
    assertTrue(host.top() instanceof PagarTicketWPSActivity);
  }

  @Test
  public void aRemainderBelowTheMinimumAfterADiscountIsPaidExempt() throws Exception {
    String ticket = WpsRig.ticket(95, null);
    rig.payScreen(id, ticket);
    host.tap("banner_descontos_estacionamento_include");
    assertTrue(host.waitFor(5000, () -> host.screen().contains("Cinema: R$ 11,50 de desconto")));
    host.press("Cinema: R$ 11,50 de desconto");
    host.press("Utilizar desconto");
    // The shown discount is R$ 12.00 although the promotion is R$ 11,50. The remainder goes out as
    // a pagamentoAutorizado request with valor 50, and the payment still counts as
    // payment_success.
    assertTrue(host.waitFor(5000, () -> host.screen().contains("- R$ 12.00")));
    host.press("Pagar");
    assertTrue(rig.waitForTop(ComprovantePagamentoEstacionamentoActivity.class));
    JSONObject exempt = sent(8703, "/2/pagamentoAutorizado", "numeroTicket", ticket).getJSONObject(0);
    assertEquals("50", exempt.getString("valor"));
    assertEquals(Map.of("response", "payment_success"), rig.responses.get(0));
  }

  @Test
  public void pixIsPaidAfterPolling_andAPendingOrderIsReopened() throws Exception {
    rig.payScreen(id, WpsRig.ticket(310, null));
    host.press("Pagar com Pix");
    assertTrue(rig.waitForTop(PagarTicketPixWPSActivity.class));
    // The shown Pix code must equal what the copy button puts on the clipboard.
    String code = text("pagamento_codigo_pix");
    assertTrue(code, code.startsWith("000201"));
    host.tap("pagamento_botao_copiar_codigo_pix");
    ClipboardManager clipboard = host.app().getSystemService(ClipboardManager.class);
    assertEquals(code, clipboard.getPrimaryClip().getItemAt(0).getText().toString());
    // Leaving the Pix screen asks for confirmation; Sim returns to the pay screen.
    host.back();
    host.dialog("Sim");
    assertTrue(rig.waitForTop(PagarTicketWPSActivity.class));

    host.press("Pagar com Pix");
    // A second Pix attempt finds the waiting order; Continuar reopens it, and polling must reach
    // the receipt within 30 s.
    assertTrue(host.waitFor(5000, () -> host.screen().contains("Já existe um pagamento Pix aguardando")));
    host.dialog("Continuar");
    assertTrue(rig.waitForTop(PagarTicketPixWPSActivity.class));
    assertTrue(host.waitFor(30000, () -> host.top() instanceof ReciboWPSActivity));
    assertTrue(rig.responses.contains(Map.of("response", "payment_success")));
  }

  @Test
  public void theStatementFromTheStartOpensAReceipt() {
    Map<String, Object> args = WpsRig.args(id, "[]");
    // userId is overridden with user-42 for the statement, which must list an R$ 12.00 receipt
    // that opens with a ticket number.
    args.put("userId", "user-42");
    host.call(WpsRig.CHANNEL, "open_parking_receipts", args);
    assertTrue(rig.waitForTop(ExtratoWPSActivity.class));
    assertTrue(host.waitFor(5000, () -> host.screen().contains("R$ 12.00")));
    host.press("R$ 12.00");
    assertTrue(rig.waitForTop(ReciboWPSActivity.class));
    assertFalse(text("recibo_numero_ticket").isEmpty());
  }
}
