/*
 * Checks how the Linkc flows fail and the rules beneath them. The first tests drive screens
 * through the host and watch the error text, the analytics channel and what stays unsaved, while
 * the last three build requests and stay records directly and inspect their endpoint, JSON body
 * and free-by-promotion check.
 */
package br.com.ralratro.mbframeworkestacionamento;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import br.com.ralratro.mbframeworkestacionamento.conexao.CreditCardPaymentRequest;
import br.com.ralratro.mbframeworkestacionamento.conexao.PermanenciaRequest;
import br.com.ralratro.mbframeworkestacionamento.modelo.ParkingPermanence;
import br.com.ralratro.mbframeworkestacionamento.modelo.QrCodeResult;
import com.google.zxing.BarcodeFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The error paths of the Linkc jobs and the rules they rest on. */
@RunWith(RobolectricTestRunner.class)
public class LinkcRulesTest extends LinkcRig {

  /**
   * Matches on each event's string form, so it finds the text whatever shape the analytics event
   * has.
   */
  private boolean analyticsHas(String text) {
    return analytics.stream().anyMatch(event -> String.valueOf(event).contains(text));
  }

  @Test
  public void badCredentialsFailTheLookupWithTheLookupError() {
    open("open_parking_pay", "wrong-password");
    lookUp(ticket(90));
    shows(string(R.string.mb_erro_conexao_consultar_ticket));
    // The error keeps the user on the lookup screen.
    assertTrue(host.top() instanceof EstacionamentoLinkcActivity);
    assertTrue(host.waitFor(2000, () -> analyticsHas("sdk: erro ao consultar ticket")));
  }

  @Test
  public void anUnknownTicketIsNotFound() {
    open("open_parking_pay", PASSWORD);
    String ticket = ticket(90);
    // Adds one, mod 10, to the tenth and last digit, the Luhn check digit, so 7 becomes 8 and 9
    // becomes 0; the number no longer matches the ticket generated.
    lookUp(ticket.substring(0, 9) + (char) ('0' + (ticket.charAt(9) - '0' + 1) % 10));
    shows(string(R.string.mb_erro_conexao_ticket_nao_encontrado));
    assertTrue(host.waitFor(2000, () -> analyticsHas("sdk: erro ao consultar ticket")));
  }

  @Test
  public void emptyFieldsAreRefusedBeforeAnyCall() {
    open("open_parking_pay", PASSWORD);
    // Lookup with the ticket field still empty.
    host.tap("estacionamento_consultar_ticket");
    shows(string(R.string.numero_ticket_incorreto_linkc));
    host.dialog(string(R.string.mb_ok));
    lookUp(ticket(90));
    screen(PagarTicketLinkcActivity.class);
    host.press("Pagar");
    shows(string(R.string.mb_campos_cartao_vazios));
    // The error text names the empty card number among the missing fields.
    assertTrue(text("pagamento_texto_erros").contains(string(R.string.mb_numero_cartao_vazio)));
    assertTrue(host.top() instanceof PagarTicketLinkcActivity);
  }

  @Test
  public void aDeclinedCardShowsTheGatewayMessageAndStaysToPay() {
    open("open_parking_pay", PASSWORD);
    lookUp(ticket(90));
    screen(PagarTicketLinkcActivity.class);
    // keep is true, yet the declined payment must store no card token.
    payWithCard("4000000000000002", true);
    shows("Transacao nao autorizada pelo emissor do cartao");
    assertTrue(host.top() instanceof PagarTicketLinkcActivity);
    // No ticket reaches Dart's response channel while the payment is refused.
    assertTrue(responses.isEmpty());
    assertEquals("", host.app().getSharedPreferences("CARTAOLINKC" + userId, Context.MODE_PRIVATE)
        .getString("CARTAOCRIPTOGRAFADO", ""));
  }

  @Test
  public void anInvalidReceiptIsDroppedWithTheGatewaysReason() throws Exception {
    open("open_parking_pay", PASSWORD);
    lookUp(ticket(200));
    screen(PagarTicketLinkcActivity.class);
    host.tap("banner_descontos_estacionamento_include");
    shows("R$ 5,00 de desconto");
    host.press("R$ 5,00 de desconto");
    PromocaoEstacionamentoLinkcActivity promotion = screen(PromocaoEstacionamentoLinkcActivity.class);
    String receipt = receipt("70.00");
    // Dropping the 17 segment leaves no value field in the QR code, which the gateway rejects; the
    // same receipt with its 70.00 is shown next.
    cameraSees(BarcodeFormat.QR_CODE, receipt.replace("|2|1|17|", "|2|1|"));
    host.tap("promocao_estacionamento_bt_enviar_cupons");
    screen(BarcodeActivity.class);
    host.permission(true);
    shows("Valor da nota fiscal nao informado no QR code");
    // The rejected receipt is not kept and the promotion stays inactive.
    assertTrue(promotion.ticket.notes.isEmpty());
    assertFalse(promotion.ticket.promotionActive);

    cameraSees(BarcodeFormat.QR_CODE, receipt);
    host.dialog(string(R.string.mb_adicionar_novo_cupom_fiscal));
    shows(string(R.string.mb_concluir_ativar_desconto));
    host.dialog(string(R.string.mb_concluir_ativar_desconto));
    screen(PagarTicketLinkcActivity.class);
    // The valid receipt activates the R$ 5,00 promotion: 30.00 due for 200 minutes less 5.00
    // leaves 25.00.
    shows("R$ 25.00");
  }

  @Test
  public void theStayIsAskedWithThePromotionAndEveryReceipt() {
    ArrayList<QrCodeResult> notes = new ArrayList<>();
    for (String qr : List.of("http://a/q?p=1|2", "http://a/q?p=3|4")) {
      QrCodeResult note = new QrCodeResult();
      note.qrCode = qr;
      notes.add(note);
    }
    assertEquals("/permanencias?ticket=12345678", new PermanenciaRequest(host.app(), null, "12345678").getEndpoint());
    // Each receipt goes as a notas[] parameter, URL-encoded: brackets become %5B%5D, and ':', '/',
    // '?', '=' and '|' become %3A, %2F, %3F, %3D and %7C.
    assertEquals("/permanencias?ticket=12345678&promocao_id=2&notas%5B%5D=http%3A%2F%2Fa%2Fq%3Fp%3D1%7C2"
            + "&notas%5B%5D=http%3A%2F%2Fa%2Fq%3Fp%3D3%7C4",
        new PermanenciaRequest(null, host.app(), "12345678", 2, notes).getEndpoint());
  }

  @Test
  public void aPaymentSendsEitherTheCardOrItsTokenAndKeepsTheCardOutOfMetrics() throws Exception {
    CreditCardPaymentRequest card = new CreditCardPaymentRequest(host.app(), null);
    card.transactionId = "t1";
    card.cardNumber = "4111111111111111";
    card.holderName = "ANA";
    card.securityCode = "123";
    card.tokenize = true;
    card.consumerId = "u1";
    card.document = "52998224725";
    // A full card payment carries the number, the consumer id inside the card, the CPF in the rps
    // block and the user id as tag.
    JSONObject sent = new JSONObject(card.buildBody()).getJSONObject("permanencia_pagamento");
    assertEquals("4111111111111111", sent.getJSONObject("cartao_credito").getString("numero"));
    assertEquals("u1", sent.getJSONObject("cartao_credito").getJSONObject("consumidor").getString("id"));
    assertEquals("52998224725", sent.getJSONObject("rps").getJSONObject("pessoa_fisica").getString("cpf"));
    assertEquals("u1", sent.getString("tag"));

    CreditCardPaymentRequest token = new CreditCardPaymentRequest(host.app(), null);
    token.cardToken = "tok";
    token.securityCode = "321";
    token.consumerId = "u1";
    JSONObject byToken = new JSONObject(token.buildBody()).getJSONObject("permanencia_pagamento");
    assertEquals("tok", byToken.getJSONObject("cartao_credito").getString("token"));
    // Paying by token sends the token in place of the number and leaves out the rps block.
    assertFalse(byToken.getJSONObject("cartao_credito").has("numero"));
    assertFalse(byToken.has("rps"));

    card.requestBody = card.buildBody();
    // getRequestBody returns the body without the card's leading digits, keeping the number out of
    // metrics.
    assertFalse(card.getRequestBody().contains("4111"));
  }

  @Test
  public void onlyAnActivePromotionWithNothingDueIsFree() throws Exception {
    JSONObject stay = new JSONObject(Map.of("ticket", "1", "entrada_datahora", "", "validade_datahora", "",
        "valor_total", "30.00", "valor_pago", "0.00", "valor_devido", "0.00", "promocao_ativada", true));
    // Free only when promocao_ativada is true and valor_devido is 0.00: 5.00 due or an inactive
    // promotion each turns the result false.
    assertTrue(new ParkingPermanence(new JSONObject().put("permanencia", stay)).isFreeByPromotion());
    stay.put("valor_devido", "5.00");
    assertFalse(new ParkingPermanence(new JSONObject().put("permanencia", stay)).isFreeByPromotion());
    stay.put("valor_devido", "0.00").put("promocao_ativada", false);
    assertFalse(new ParkingPermanence(new JSONObject().put("permanencia", stay)).isFreeByPromotion());
  }
}
