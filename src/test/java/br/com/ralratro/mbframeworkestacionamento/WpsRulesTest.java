/*
 * Checks the rules the WPS payment flow rests on, and each test starts from a fresh WpsRig app
 * with garage 1 saved against the local gateway on port 8703. Some tests drive
 * PagarTicketWPSActivity or iniciarWPS directly, with hand-built tickets and a chosen minimum.
 * Others call the request classes' checkStatus and parseResponse, and code() turns the ErroConexao
 * they throw into its number. The coupon tests go through the Dart channel, or mount
 * CuponsListFragment in a bare host activity.
 */
package br.com.ralratro.mbframeworkestacionamento;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import androidx.fragment.app.FragmentActivity;
import br.com.ralratro.mbframeworkestacionamento.conexao.CardPaymentRequest2;
import br.com.ralratro.mbframeworkestacionamento.conexao.ErroConexao;
import br.com.ralratro.mbframeworkestacionamento.conexao.PixTicketRequest;
import br.com.ralratro.mbframeworkestacionamento.conexao.TicketValidacaoRequest;
import br.com.ralratro.mbframeworkestacionamento.modelo.EstacionamentoPreferences;
import br.com.ralratro.mbframeworkestacionamento.modelo.MBCupomEstacionamentoWPS;
import br.com.ralratro.mbframeworkestacionamento.modelo.MBGaragemWPS;
import br.com.ralratro.mbframeworkestacionamento.modelo.MBMeioPagamento;
import br.com.ralratro.mbframeworkestacionamento.modelo.ParkingTicket2;
import br.com.ralratro.mbframeworkestacionamento.modelo.PromocaoEstacionamentoWPS;
import java.util.ArrayList;
import java.util.List;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import start.Host;

/** The rules the WPS jobs rest on: the small-value exemption, the error codes. */
@RunWith(RobolectricTestRunner.class)
public class WpsRulesTest {
  private WpsRig rig;
  private Host host;
  private MBFrameworkEstacionamento framework;

  /**
   * Runs before every test, so each one gets its own app, response listener and saved garage; the
   * gateway URL and password match the ones WpsRig.args sends.
   */
  @Before
  public void launch() throws Exception {
    rig = new WpsRig();
    host = rig.host;
    framework = MBFrameworkEstacionamento.getInstance(host.main());
    EstacionamentoPreferences.saveGaragemWps(host.app(),
        new MBGaragemWPS(1, WpsRig.GATEWAY, "wps-senha-1", 5, "rules", "Estacionamento Shopping"));
  }

  /**
   * Builds a ticket without any lookup. Fares use the same units as the minimum (100 is R$ 1,00 in
   * WpsRig.args), and a promotionId of 0 or less leaves the ticket with no promotion.
   */
  private static ParkingTicket2 ticket(int fare, int fareWithoutDiscount, int promotionId) {
    ParkingTicket2 ticket = new ParkingTicket2();
    ticket.ticketNumber = "100000001007";
    ticket.fare = fare;
    ticket.fareWithoutDiscount = fareWithoutDiscount;
    ticket.encryptedCard = "";
    ticket.maskedCard = "";
    if (promotionId > 0) {
      ticket.promotion = new PromocaoEstacionamentoWPS();
      ticket.promotion.setIdPromocao(promotionId);
    }
    return ticket;
  }

  @Test
  public void theExemptionAppliesOnlyToARemainderAboveZeroBelowTheMinimumWithADiscount() {
    // With a minimum of 100, a fare of 50 left from 1200 under promotion 22 is exempt, so the
    // screen hides the card and Pix forms and shows only the buttons.
    framework.setValorMinimoPagamentoComPromoWPS(100);
    Intent intent = new Intent(host.app(), PagarTicketWPSActivity.class).putExtra("ticket", ticket(50, 1200, 22));
    PagarTicketWPSActivity screen = Robolectric.buildActivity(PagarTicketWPSActivity.class, intent).setup().get();
    assertTrue(screen.isValorPequenoComPromo());
    assertEquals(View.GONE, screen.layoutFormulario.getVisibility());
    assertEquals(View.GONE, screen.formularioPix.getVisibility());
    assertEquals(View.VISIBLE, screen.botoesFormulario.getVisibility());

    // Each case below breaks one condition: a fare equal to the minimum, no discount at all, a
    // fare already fully paid, a failed discount, and a minimum of 0.
    screen.ticket = ticket(100, 1200, 22);
    assertFalse(screen.isValorPequenoComPromo());
    screen.ticket = ticket(50, 50, 0);
    assertFalse(screen.isValorPequenoComPromo());
    screen.ticket = ticket(1200, 1200, 22);
    screen.ticket.paidFare = 1200;
    assertFalse(screen.isValorPequenoComPromo());
    screen.ticket = ticket(50, 1200, 22);
    screen.erroAoAplicarDesconto = true;
    assertFalse(screen.isValorPequenoComPromo());
    framework.setValorMinimoPagamentoComPromoWPS(0);
    screen.erroAoAplicarDesconto = false;
    assertFalse(screen.isValorPequenoComPromo());
  }

  @Test
  public void aMinimumAboveOneRealRefusesTheStart() {
    List<String> errors = new ArrayList<>();
    // 150 is above R$ 1,00, so iniciarWPS reports the error through onError instead of opening the
    // WPS screen.
    framework.setValorMinimoPagamentoComPromoWPS(150);
    ArrayList<MBMeioPagamento> card = new ArrayList<>();
    card.add(new MBMeioPagamento("Cartão", MBMeioPagamento.MBTipoPagamento.MBTipoPagamentoCartao));
    framework.iniciarWPS(framework.getMBGaragemWPS(), "user-1", false, false, "", card, new Callback() {
      @Override
      public void onSuccess() {
      }

      @Override
      public void onError(Exception e) {
        errors.add(e.getMessage());
      }
    });
    host.settle();
    assertEquals(1, errors.size());
    assertTrue(errors.get(0), errors.get(0).endsWith("Valor mínimo deve ser menor que 1 real."));
    assertFalse(host.top() instanceof EstacionamentoWPSActivity);
  }

  /**
   * Runs the call and returns the code of the ErroConexao it throws. Any other exception becomes
   * an AssertionError, and a call that throws nothing fails the test, so the final return only
   * satisfies the compiler.
   */
  private static int code(ThrowingCall call) {
    try {
      call.run();
    } catch (ErroConexao e) {
      return e.codigo;
    } catch (Exception e) {
      throw new AssertionError(e);
    }
    fail("no error");
    return 0;
  }

  private interface ThrowingCall {
    void run() throws Exception;
  }

  @Test
  public void gatewayAnswersMapToTheCodesTheScreensTellApart() throws Exception {
    TicketValidacaoRequest lookup = new TicketValidacaoRequest(host.app(), null, ticket(0, 0, 0), "user-1");
    // These gateway error codes give -1003 whatever the status, while code 12 under the same 403
    // gives -422.
    for (int fatal : new int[] {7, 27, 28, 30, 31, 33, 37, 38, 39, 45}) {
      assertEquals(-1003, code(() -> lookup.checkStatus("{\"errorCode\": " + fatal + "}", 403)));
    }
    assertEquals(-422, code(() -> lookup.checkStatus("{\"errorCode\": 12}", 403)));
    assertEquals(-404, code(() -> lookup.checkStatus("{\"mensagem\": \"x\"}", 404)));
    assertEquals(-400, code(() -> lookup.checkStatus("{}", 400)));
    assertEquals(-401, code(() -> lookup.checkStatus("{}", 401)));
    // 502 gives -500 rather than -502, unlike 400, 401 and 404, which keep their own negative
    // status.
    assertEquals(-500, code(() -> lookup.checkStatus("{}", 502)));
    // parseResponse also checks the body itself: an invalid ticket, or a valid one carrying an
    // errorCode, both end in -422.
    assertEquals(-422, code(() -> lookup.parseResponse("{\"ticketValido\": false}")));
    assertEquals(-422, code(() -> lookup.parseResponse("{\"ticketValido\": true, \"errorCode\": 3}")));

    CardPaymentRequest2 card = new CardPaymentRequest2(host.app(), null, ticket(1200, 1200, 0), "user-1", "ANA");
    // For the card request, a 409 with errorCode 49 does not throw and only keeps the code in
    // errorCode; the Pix request below throws -422 and also keeps it.
    card.checkStatus("{\"errorCode\": 49}", 409);
    assertEquals(49, card.errorCode);
    assertEquals(-422, code(() -> card.parseResponse("{\"ticketPago\": false, \"mensagem\": \"negada\"}")));
    PixTicketRequest pix = new PixTicketRequest(host.app(), null, ticket(1200, 1200, 0), "user-1");
    assertEquals(-422, code(() -> pix.checkStatus("{\"errorCode\": 49}", 400)));
    assertEquals(49, pix.errorCode);
  }

  @Test
  public void aStartCouponTheGatewayRejectsIsShownAsNotApplied_andTheTicketQueriedWithoutIt() throws Exception {
    // The nanoTime suffix gives each run its own tracking and user id; the args then add a start
    // coupon that the gateway rejects.
    java.util.Map<String, Object> args = WpsRig.args("rules-" + System.nanoTime(), "[]");
    args.putAll(java.util.Map.of("idCupom", "C29", "idPromo", "29", "titlePromo", "Cupom vencido"));
    host.call(WpsRig.CHANNEL, "open_parking_pay", args);
    host.type("estacionamento_numero_ticket", WpsRig.ticket(125, null));
    host.tap("estacionamento_consultar_ticket");
    assertTrue(rig.waitForTop(PagarTicketWPSActivity.class));
    PagarTicketWPSActivity screen = (PagarTicketWPSActivity) host.top();
    assertTrue(screen.erroAoAplicarDesconto);
    // The full fare, R$ 12.00, is shown, so the ticket was queried without the coupon, and the
    // coupon-error text appears beside it.
    assertTrue(host.screen(), host.screen().contains("R$ 12.00"));
    assertTrue(host.screen().contains(host.app().getString(R.string.mb_erro_ao_aplicar_cupom)));
  }

  /** A screen that lists coupons but is not the coupon list screen. */
  public static class CouponHost extends FragmentActivity implements CupomSelectionListener {}

  /**
   * CouponHost only implements CupomSelectionListener, so this checks that the fragment works in a
   * host other than the coupon list screen.
   */
  @Test
  public void theCouponListOpensAndAppliesACouponInAnyHostThatListensForCoupons() {
    CouponHost screen = Robolectric.buildActivity(CouponHost.class).setup().get();
    MBCupomEstacionamentoWPS cupom = new MBCupomEstacionamentoWPS();
    cupom.setIdCupom("C31");
    CuponsListFragment list = new CuponsListFragment();
    Bundle args = new Bundle();
    args.putParcelableArrayList("cuponsEstacionamento", new ArrayList<>(List.of(cupom)));
    list.setArguments(args);
    screen.getSupportFragmentManager().beginTransaction().add(android.R.id.content, list).commitNow();

    // Tapping row 0 opens VerCupomActivity. The adapter's click on a row tagged with the coupon
    // instead hands it to the host, which sets RESULT_OK and finishes.
    list.onListItemClick(list.getListView(), null, 0, 0);
    assertEquals(VerCupomActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
    View row = new View(screen);
    row.setTag(cupom);
    list.adapter.clickListener.onClick(row);
    assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
    assertTrue(screen.isFinishing());
  }
}
