package br.com.ralratro.mbframeworkestacionamento;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.TextView;
import com.google.mlkit.vision.camera.CameraXSource;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.common.BitMatrix;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import javax.imageio.ImageIO;
import org.junit.After;
import org.junit.Before;
import start.Host;
import start.StandInServers;

/** What the Linkc tests share: the stand-ins, the app started by Dart, fresh tickets and receipts. */
public abstract class LinkcRig {
  static final String CHANNEL = "zenlefen_module_parking_channel";
  static final String USER = "garagem@linkc.example", PASSWORD = "linkc-secret";
  static final Random RANDOM = new Random();

  Host host;
  List<Object> responses, analytics;
  final String userId = "user-" + RANDOM.nextInt(1_000_000);

  @Before
  public void standIns() throws Exception {
    StandInServers.ensure(8701);
    StandInServers.ensure(8704);
    host = Host.launch();
    responses = host.listen(CHANNEL + "/parking_response_event");
    analytics = host.listen(CHANNEL + "/analytics_event");
  }

  @After
  public void cameraOff() {
    System.clearProperty(CameraXSource.IMAGE_PROPERTY);
  }

  /** Dart's open_parking_pay / open_parking_receipts for the Linkc gateway. */
  Host.Reply open(String method, String password) {
    Map<String, Object> args = new HashMap<>(Map.of("gatewayType", "linkc", "userId", userId, "coupons", "[]",
        "urlGateway", "http://127.0.0.1:8704", "userGateway", USER, "passwordGateway", password,
        "trackingId", "track-" + userId, "idGarage", "Garagem Linkc", "isLogoHidden", "0"));
    args.put("shoppingCode", "SC1");
    return host.call(CHANNEL, method, args);
  }

  /** A ticket the stand-in knows: random digits, the minutes parked, a Luhn check digit. */
  static String ticket(int minutes) {
    String body = String.format("%06d%03d", RANDOM.nextInt(1_000_000), minutes);
    for (int digit = 0; ; digit++) {
      if (luhn(body + digit)) {
        return body + digit;
      }
    }
  }

  private static boolean luhn(String digits) {
    int sum = 0;
    for (int i = 0; i < digits.length(); i++) {
      int n = (digits.charAt(digits.length() - 1 - i) - '0') * (i % 2 == 1 ? 2 : 1);
      sum += n > 9 ? n - 9 : n;
    }
    return sum % 10 == 0;
  }

  /** An offline NFC-e QR code of that value, with a fresh access key (model 65, mod-11 check digit). */
  static String receipt(String value) {
    String key = String.format("3526129988877700016665001%09d1%08d", RANDOM.nextInt(1_000_000_000),
        RANDOM.nextInt(100_000_000));
    int sum = 0;
    for (int i = 0; i < 43; i++) {
      sum += (key.charAt(42 - i) - '0') * (2 + i % 8);
    }
    int check = 11 - sum % 11;
    return "http://nfce.sefaz.example/qrcode?p=" + key + (check >= 10 ? 0 : check) + "|2|1|17|" + value + "|ab|1|cd";
  }

  /** From now on the camera sees that code (a QR code in the frame's middle, or a 1D code). */
  static void cameraSees(BarcodeFormat format, String text) throws Exception {
    BitMatrix matrix = new MultiFormatWriter().encode(text, format, 240, format == BarcodeFormat.QR_CODE ? 400 : 100);
    BufferedImage image = new BufferedImage(matrix.getWidth(), matrix.getHeight(), BufferedImage.TYPE_INT_RGB);
    for (int y = 0; y < matrix.getHeight(); y++) {
      for (int x = 0; x < matrix.getWidth(); x++) {
        image.setRGB(x, y, matrix.get(x, y) ? 0 : 0xFFFFFF);
      }
    }
    File file = File.createTempFile("camera", ".png");
    file.deleteOnExit();
    ImageIO.write(image, "png", file);
    System.setProperty(CameraXSource.IMAGE_PROPERTY, file.getPath());
  }

  /** Waits for that screen to be on top. */
  <T extends Activity> T screen(Class<T> type) {
    assertTrue("waiting for " + type.getSimpleName() + ", on " + host.screen(),
        host.waitFor(5000, () -> type.isInstance(host.top())));
    return type.cast(host.top());
  }

  /** Waits until the screen (with its dialog) shows that text. */
  void shows(String text) {
    assertTrue("waiting for " + text + ", on " + host.screen(), host.waitFor(5000, () -> host.screen().contains(text)));
  }

  /** Types a ticket on the lookup screen and looks it up. */
  void lookUp(String ticket) {
    host.type("estacionamento_numero_ticket", ticket);
    host.tap("estacionamento_consultar_ticket");
  }

  String string(int id) {
    return host.app().getString(id);
  }

  String text(String id) {
    return ((TextView) host.view(id)).getText().toString();
  }

  /** Fills the new-card form and presses Pagar. */
  void payWithCard(String number, boolean keep) {
    host.type("pagamento_numero_cartao", number);
    host.type("pagamento_bandeira_cartao", "Visa");
    host.type("pagamento_validade_cartao", "12/2030");
    host.type("pagamento_nome_cartao", "ANA SOUZA");
    host.type("pagamento_codigo_cartao", "123");
    if (keep) {
      host.tap("pagamento_guardar_cartao_check");
    }
    host.press("Pagar");
  }
}
