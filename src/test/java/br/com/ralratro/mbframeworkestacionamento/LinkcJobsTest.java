/*
 * Drives each Linkc job end to end: a test opens the flow with a channel call as Dart would, walks
 * the framework's screens through the host, and checks screen text, the requests the server on
 * port 8704 recorded, stored preferences and the ticket echoed on the response channel. The
 * minutes in each ticket set the amount due: 90 shows R$ 18.00, 150 shows R$ 24.00 and 200 shows
 * R$ 30.00.
 */
package br.com.ralratro.mbframeworkestacionamento;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;
import android.widget.FrameLayout;
import androidx.fragment.app.FragmentActivity;
import br.com.ralratro.mbframeworkestacionamento.modelo.MBGaragemLinkc;
import br.com.ralratro.mbframeworkestacionamento.util.DocumentUtils;
import com.google.zxing.BarcodeFormat;
import java.util.Map;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import start.StandInServers;

/** The Linkc jobs, each from Dart's call through the framework's screens to the stand-in and back. */
@RunWith(RobolectricTestRunner.class)
public class LinkcJobsTest extends LinkcRig {

  /**
   * The file name is the SHA-1 hex of user, password and a fixed suffix, so each credential pair
   * keeps its token in its own preferences file.
   */
  private SharedPreferences tokenPrefs() {
    return host.app().getSharedPreferences(
        DocumentUtils.sha1Hex(USER + PASSWORD + "MBFrameworkEstacionamento"), Context.MODE_PRIVATE);
  }

  @Test
  public void loginGivesABearerTokenRenewedBeforeItExpiresAndClearedOnRequest() throws Exception {
    open("open_parking_pay", PASSWORD);
    lookUp(ticket(90));
    screen(PagarTicketLinkcActivity.class);
    String token = tokenPrefs().getString("linkc_token", "");
    assertFalse(token.isEmpty());
    assertTrue(StandInServers.recorded(8704).toString().contains("permanencias?ticket="));

    // four minutes left: inside the five-minute margin, the next call logs in again
    tokenPrefs().edit().putLong("linkc_token_exp", System.currentTimeMillis() + 4 * 60_000).commit();
    host.back();
    lookUp(ticket(90));
    screen(PagarTicketLinkcActivity.class);
    String renewed = tokenPrefs().getString("linkc_token", "");
    assertNotEquals(token, renewed);
    assertTrue(tokenPrefs().getLong("linkc_token_exp", 0) > System.currentTimeMillis() + 30 * 60_000);

    assertTrue(MBFrameworkEstacionamento.getInstance(host.app()).limparTokenLinkc());
    // The default "x" makes this check fail if the key were removed rather than set to an empty
    // string.
    assertEquals("", tokenPrefs().getString("linkc_token", "x"));
    host.back();
    lookUp(ticket(90));
    screen(PagarTicketLinkcActivity.class);
    // With the token cleared, the next lookup logs in again and stores a token different from the
    // renewed one.
    assertNotEquals(renewed, tokenPrefs().getString("linkc_token", ""));
  }

  @Test
  public void aTypedTicketShowsItsAmountAndPromotionsBanner() {
    assertEquals("open_parking_pay_called", open("open_parking_pay", PASSWORD).value);
    screen(EstacionamentoLinkcActivity.class);
    String ticket = ticket(90);
    lookUp(ticket);
    screen(PagarTicketLinkcActivity.class);
    assertEquals(ticket, text("pagamento_numero_ticket"));
    shows("R$ 18.00");
    assertTrue(host.view("banner_descontos_estacionamento_include").isShown());
    assertFalse(host.view("wrapper_remover_desconto").isShown());
  }

  @Test
  public void aScannedTicketIsLookedUp() throws Exception {
    open("open_parking_pay", PASSWORD);
    String ticket = ticket(150);
    // The code image is set before the scanner opens, so its frames already decode the ticket.
    cameraSees(BarcodeFormat.CODE_128, ticket);
    host.tap("estacionamento_scanner_ticket");
    screen(BarcodeActivity.class);
    // Granting the camera permission lets the scanner start; it then closes and the payment screen
    // opens with the scanned number.
    host.permission(true);
    screen(PagarTicketLinkcActivity.class);
    assertEquals(ticket, text("pagamento_numero_ticket"));
    shows("R$ 24.00");
  }

  /** Sends fiscal receipts in the promotion screen until the promotion is reached, then applies it. */
  private void applyFreeParking() throws Exception {
    host.tap("banner_descontos_estacionamento_include");
    screen(ListarPromocoesEstacionamentoLinkcActivity.class);
    shows("Estacionamento gratis");
    host.press("Estacionamento gratis");
    screen(PromocaoEstacionamentoLinkcActivity.class);
    // Receipts of 60.00 and then 45.50: after the first the conclude button is still absent, after
    // the second it appears.
    cameraSees(BarcodeFormat.QR_CODE, receipt("60.00"));
    host.tap("promocao_estacionamento_bt_enviar_cupons");
    screen(BarcodeActivity.class);
    host.permission(true);
    shows(string(R.string.mb_adicionar_novo_cupom_fiscal));
    assertFalse(host.screen().contains(string(R.string.mb_concluir_ativar_desconto)));
    // The camera image is swapped before pressing add-new, so the next scan reads the second
    // receipt instead of the first again.
    cameraSees(BarcodeFormat.QR_CODE, receipt("45.50"));
    host.dialog(string(R.string.mb_adicionar_novo_cupom_fiscal));
    shows(string(R.string.mb_concluir_ativar_desconto));
    host.dialog(string(R.string.mb_concluir_ativar_desconto));
    screen(PagarTicketLinkcActivity.class);
  }

  @Test
  public void receiptsApplyAPromotionWhoseDiscountCanBeRemoved() throws Exception {
    open("open_parking_pay", PASSWORD);
    lookUp(ticket(200));
    screen(PagarTicketLinkcActivity.class);
    shows("R$ 30.00");
    applyFreeParking();
    // With the free-parking promotion applied, the 30.00 due drops to 0.00 and the remove-discount
    // row appears.
    shows("R$ 0.00");
    assertTrue(host.view("wrapper_remover_desconto").isShown());
    assertTrue(host.screen().contains("Estacionamento gratis"));

    host.tap("botao_remover_desconto");
    host.dialog(string(R.string.mb_sim));
    shows("R$ 30.00");
    assertFalse(host.view("wrapper_remover_desconto").isShown());
  }

  @Test
  public void freeByPromotionCheckoutGivesItsReceipt() throws Exception {
    open("open_parking_pay", PASSWORD);
    String ticket = ticket(200);
    lookUp(ticket);
    screen(PagarTicketLinkcActivity.class);
    applyFreeParking();
    // At 0.00 due, Pagar goes straight to the receipt without any card form.
    host.press("Pagar");
    screen(ReciboLinkcActivity.class);
    assertEquals(ticket, text("recibo_numero_ticket"));
    assertTrue(host.view("sucesso_pagamento_wrapper").isShown());
    // Success also reaches Dart: the response channel gets a map holding the ticket within 3000
    // ms.
    assertTrue(host.waitFor(3000, () -> responses.contains(Map.of("response", ticket))));
  }

  @Test
  public void aNewCardIsPaidAndTokenisedThenTheSavedTokenPaysAfterTheSecurityCode() throws Exception {
    open("open_parking_pay", PASSWORD);
    String first = ticket(90);
    lookUp(first);
    screen(PagarTicketLinkcActivity.class);
    // true ticks the keep-card box, so the card is tokenised along with the first payment.
    payWithCard("4111111111111111", true);
    screen(ReciboLinkcActivity.class);
    shows("R$ 18.00");
    assertTrue(host.waitFor(3000, () -> responses.contains(Map.of("response", first))));
    SharedPreferences card = host.app().getSharedPreferences("CARTAOLINKC" + userId, Context.MODE_PRIVATE);
    // Only the last four digits survive in the masked card; the token is kept under its own key.
    assertEquals("XXXX-XXXX-XXXX-1111", card.getString("CARTAOMASCARADO", ""));
    String token = card.getString("CARTAOCRIPTOGRAFADO", "");
    assertFalse(token.isEmpty());

    host.back();
    String second = ticket(150);
    lookUp(second);
    screen(PagarTicketLinkcActivity.class);
    // The saved card is offered for the second ticket, so Pagar asks only for the security code.
    assertTrue(host.view("pagamento_layout_cartao_salvo").isShown());
    host.press("Pagar");
    host.type("numero_codigo_seguranca", "321");
    host.dialog(string(R.string.mb_ok));
    screen(ReciboLinkcActivity.class);
    assertEquals(second, text("recibo_numero_ticket"));
    assertTrue(host.waitFor(3000, () -> responses.contains(Map.of("response", second))));
    // The recorded request must carry the stored token, showing the second payment used it rather
    // than a card number.
    assertTrue(StandInServers.recorded(8704).toString().contains("\"token\":\"" + token + "\""));
  }

  @Test
  public void theStatementListsThePaymentsAndOpensAReceiptWithItsNfceLink() throws Exception {
    String ticket = ticket(90);
    // The payment is made before the app opens so the statement already lists it.
    LinkcGateway.payEarlier(ticket, userId);
    open("open_parking_receipts", PASSWORD);
    screen(ExtratoLinkcActivity.class);
    shows("R$ 18.00");
    host.press("R$ 18.00");
    ReciboLinkcActivity receipt = screen(ReciboLinkcActivity.class);
    assertEquals(ticket, text("recibo_numero_ticket"));
    assertFalse(host.view("sucesso_pagamento_wrapper").isShown());
    host.tap("btn_recibo_nfse_qr_code");
    ExibirSiteActivity site = screen(ExibirSiteActivity.class);
    assertEquals(receipt.reciboLinkc.nfceQrCode, site.url);
    // The site screen opened the receipt's own NFC-e link, and the server answers that link with a
    // page naming the ticket.
    assertTrue(LinkcGateway.get(site.url, null).contains("ticket " + ticket));
  }

  /** The library's other entry point: the same flow in a fragment of the host's own screen. */
  @Test
  public void theFlowRunsInAHostFragment() {
    FragmentActivity screen = Robolectric.buildActivity(FragmentActivity.class).setup().get();
    FrameLayout container = new FrameLayout(screen);
    container.setId(4242);
    screen.setContentView(container);
    MBGaragemLinkc garage = new MBGaragemLinkc("http://127.0.0.1:8704", USER, PASSWORD, "track-" + userId, "Garagem");
    MBFrameworkEstacionamento.getInstance(screen).iniciarLinkcFragmentComGaragem(garage, userId, true,
        new Callback() {
          @Override public void onSuccess() {}
          // Any error the framework reports fails the test through this AssertionError.
          @Override public void onError(Exception e) { throw new AssertionError(e); }
        }, screen.getSupportFragmentManager(), 4242);
    // Idling the main looper lets the fragment transaction commit before the container is checked.
    shadowOf(Looper.getMainLooper()).idle();
    assertTrue(screen.getSupportFragmentManager().findFragmentById(4242) instanceof EstacionamentoLinkcFragment);
    String ticket = ticket(90);
    ((android.widget.EditText) screen.findViewById(R.id.estacionamento_numero_ticket)).setText(ticket);
    // The fragment's own fields are filled and clicked directly, and the payment step still opens
    // as a separate activity.
    screen.findViewById(R.id.estacionamento_consultar_ticket).performClick();
    screen(PagarTicketLinkcActivity.class);
    assertEquals(ticket, text("pagamento_numero_ticket"));
  }
}
