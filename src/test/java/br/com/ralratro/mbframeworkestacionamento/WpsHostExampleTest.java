/*
 * Plays a host app that starts the WPS flows itself through MBFrameworkEstacionamento rather than
 * through the channel. HostScreen supplies one empty container, and the framework instance is
 * taken from that activity. Each test opens a flow into the container or as its own activity, then
 * follows it to the pay or receipt screen. Every start passes the same callback, whose onError
 * messages go into errors, and each test ends by requiring that list to be empty. A pending Pix
 * order is first made with the library's PixTicketRequest, then reopened from the PaymentOrder it
 * returns.
 */
package br.com.ralratro.mbframeworkestacionamento;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import androidx.appcompat.app.AppCompatActivity;
import br.com.ralratro.mbframeworkestacionamento.conexao.ApiRequest;
import br.com.ralratro.mbframeworkestacionamento.conexao.PixTicketRequest;
import br.com.ralratro.mbframeworkestacionamento.conexao.RequestCallback;
import br.com.ralratro.mbframeworkestacionamento.modelo.EstacionamentoPreferences;
import br.com.ralratro.mbframeworkestacionamento.modelo.MBGaragemWPS;
import br.com.ralratro.mbframeworkestacionamento.modelo.MBMeioPagamento;
import br.com.ralratro.mbframeworkestacionamento.modelo.ParkingTicket2;
import br.com.ralratro.mbframeworkestacionamento.modelo.PaymentOrder;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import start.Host;

/**
 * Example: a host app that opens the WPS flows itself, through the library's entry points that the
 * parking plug-in does not call: the lookup in the host's own fragment container (with plate
 * lookup and saved plates), and a pending Pix order reopened in an activity or in a fragment.
 */
@RunWith(RobolectricTestRunner.class)
public class WpsHostExampleTest {
  /** The host's screen: one container for the library's fragments. */
  public static class HostScreen extends AppCompatActivity {
    /**
     * Fixed view id of the container; the tests pass it to the framework and look the fragment up
     * by it.
     */
    static final int CONTAINER = 0x7f0a7001;

    @Override
    protected void onCreate(Bundle state) {
      // The theme is set before super.onCreate so that it applies to the views and fragments
      // created afterwards.
      setTheme(R.style.MBAppTheme);
      super.onCreate(state);
      FrameLayout container = new FrameLayout(this);
      container.setId(CONTAINER);
      setContentView(container);
    }
  }

  private Host host;
  private HostScreen screen;
  private MBFrameworkEstacionamento framework;
  /**
   * Holds the messages from callback.onError; a test passes only if this stays empty.
   */
  private final List<String> errors = new ArrayList<>();
  private final Callback callback = new Callback() {
    @Override
    public void onSuccess() {
    }

    @Override
    public void onError(Exception e) {
      errors.add(e.getMessage());
    }
  };

  @Before
  public void launch() throws Exception {
    // WpsRig supplies the launched Host; HostScreen is then built and taken through setup by
    // Robolectric.
    host = new WpsRig().host;
    screen = Robolectric.buildActivity(HostScreen.class).setup().get();
    framework = MBFrameworkEstacionamento.getInstance(screen);
  }

  private MBGaragemWPS garage(boolean plateLookup) {
    // The fifth argument includes System.nanoTime(), so each garage built here differs from the
    // previous one; plateLookup is passed through as the last argument.
    return new MBGaragemWPS(1, WpsRig.GATEWAY, "wps-senha-1", 5, "host-" + System.nanoTime(),
        "Estacionamento Shopping", plateLookup);
  }

  private static ArrayList<MBMeioPagamento> cardAndPix() {
    ArrayList<MBMeioPagamento> ways = new ArrayList<>();
    ways.add(new MBMeioPagamento("Cartão de crédito", MBMeioPagamento.MBTipoPagamento.MBTipoPagamentoCartao));
    ways.add(new MBMeioPagamento("PIX", MBMeioPagamento.MBTipoPagamento.MBTipoPagamentoPix));
    return ways;
  }

  @Test
  public void theLookupInTheHostsFragmentFindsATicketByPlate_andSavesThePlate() throws Exception {
    // Builds a four-digit number from 1000 to 9999 for a non-negative nanoTime: a nanoTime ending
    // in 4321 gives TST-5321.
    String plate = "TST-" + (1000 + (int) (System.nanoTime() % 9000));
    // The ticket is made for this plate, so typing only the plate must find it.
    String ticket = WpsRig.ticket(62, plate);
    framework.iniciarFragmentWps(garage(true), "user-host", false, true, "", callback,
        screen.getSupportFragmentManager(), HostScreen.CONTAINER, cardAndPix());
    host.settle();
    TicketLookupFragment lookup =
        (TicketLookupFragment) screen.getSupportFragmentManager().findFragmentById(HostScreen.CONTAINER);
    // Typed without the dash and with two extra characters, the masked field keeps TST-5321 and
    // drops the 99.
    lookup.ticketInput.setText(plate.replace("-", "") + "99");
    assertEquals("a paste longer than a plate keeps what fits the mask", plate, lookup.ticketInput.getText().toString());
    lookup.ticketInput.setText(plate.replace("-", ""));
    assertEquals(plate, lookup.ticketInput.getText().toString());
    lookup.requireView().findViewById(R.id.estacionamento_consultar_ticket).performClick();
    assertTrue(host.waitFor(5000, () -> host.top() instanceof PagarTicketWPSActivity));
    assertEquals(ticket, ((TextView) host.view("pagamento_numero_ticket")).getText().toString());
    assertTrue(host.screen().contains(plate));
    // A successful plate lookup saves the plate for user-host.
    assertEquals(List.of(plate), framework.getSalvarPlacas("user-host"));

    // The saved plate must appear as the last button in placas_salvas_layout.
    lookup.showPlacasSalvas();
    LinearLayout saved = lookup.requireView().findViewById(R.id.placas_salvas_layout);
    Button button = saved.getChildAt(saved.getChildCount() - 1).findViewById(R.id.placa_salva_button);
    assertEquals(plate, button.getText().toString());
    assertEquals(List.of(), errors);
  }

  private void pendingPix(boolean inFragment) throws Exception {
    String ticket = WpsRig.ticket(125, null);
    MBGaragemWPS garage = garage(false);
    // The order is made before reopening; its transaction id, Pix code and departure limit are
    // handed to the framework.
    PaymentOrder order = order(garage, ticket);
    // what the host kept from sucessoAoSolicitarPagamentoPixDoTicket
    if (inFragment) {
      // Reopens either in the host's container or as its own activity. Both must be followed by
      // polling until ReciboWPSActivity is on top, within 30 s.
      framework.iniciarFragmentWPSParaExibirTransacao(garage, order.transactionId, order.qrcodePix,
          order.departureDateLimit, new Date(), 0, null, "", 1200, 0, ticket, "user-host", false, false,
          cardAndPix(), callback, screen.getSupportFragmentManager(), HostScreen.CONTAINER);
    } else {
      framework.iniciarWPSParaExibirTransacao(garage, order.transactionId, order.qrcodePix,
          order.departureDateLimit, new Date(), 0, null, "", 1200, 0, ticket, "user-host", false, false,
          cardAndPix(), callback);
    }
    host.settle();
    assertTrue(host.waitFor(30000, () -> host.top() instanceof ReciboWPSActivity));
    assertEquals(ticket, ((TextView) host.view("recibo_numero_ticket")).getText().toString());
    assertEquals(List.of(), errors);
  }

  /** A Pix order made earlier for the ticket, through the library's own request. */
  private PaymentOrder order(MBGaragemWPS garage, String number) {
    // The garage is stored as the WPS garage before the request is made.
    EstacionamentoPreferences.saveGaragemWps(screen, garage);
    ParkingTicket2 ticket = new ParkingTicket2();
    ticket.ticketNumber = number;
    // The ticket has fare 1200 and the given number. The request's callbacks are empty because the
    // test reads request.result instead.
    ticket.fare = 1200;
    PixTicketRequest request = new PixTicketRequest(screen, new RequestCallback() {
      @Override
      public void onSuccess(ApiRequest request) {
      }

      @Override
      public void onFailure(ApiRequest request) {
      }
    }, ticket, "user-host");
    request.execute();
    // Waits up to 5 s for a result and then casts it to PaymentOrder; if the result stays null,
    // the assertion fails.
    assertTrue(host.waitFor(5000, () -> request.result != null));
    return (PaymentOrder) request.result;
  }

  @Test
  public void aPendingPixReopenedInAnActivityIsFollowedUntilPaid() throws Exception {
    pendingPix(false);
  }

  @Test
  public void aPendingPixReopenedInTheHostsFragmentIsFollowedUntilPaid() throws Exception {
    pendingPix(true);
  }
}
