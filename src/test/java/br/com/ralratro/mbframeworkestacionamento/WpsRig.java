package br.com.ralratro.mbframeworkestacionamento;

import start.StandInServers;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.json.JSONArray;
import org.json.JSONObject;
import start.Host;

/**
 * The WPS tests' setting: a fresh app (Host.launch), Dart's open_parking_* arguments for the stand-in gateway
 * (stubs/servers/wps.py, garage 1), and fresh tickets made on it.
 */
final class WpsRig {
  static final String CHANNEL = "zenlefen_module_parking_channel";
  static final String GATEWAY = "http://127.0.0.1:8703/wps";

  final Host host;
  final List<Object> responses;

  WpsRig() throws Exception {
    StandInServers.ensure(8701);
    StandInServers.ensure(8703);
    host = Host.launch();
    responses = host.listen(CHANNEL + "/parking_response_event");
  }

  /** Dart's arguments for a WPS start: Pix on, host coupons on, an exemption minimum of R$ 1,00. */
  static Map<String, Object> args(String trackingId, String coupons) {
    Map<String, Object> args = new HashMap<>(Map.of("gatewayType", "wps", "userId", "user-" + trackingId,
        "coupons", coupons, "urlGateway", GATEWAY, "passwordGateway", "wps-senha-1",
        "trackingId", trackingId, "isPixOn", "1", "isLogoHidden", "0", "paymentZero", "1"));
    args.putAll(Map.of("minValuePromo", "100", "idCupom", "", "idPromo", "0", "titlePromo", "",
        "showAddCupom", "1", "idGarage", "1", "readerApiKey", "", "shoppingCode", "SC1"));
    return args;
  }

  /** Opens the lookup screen and looks the ticket up, landing on the payment screen. */
  void payScreen(String trackingId, String ticket) {
    host.call(CHANNEL, "open_parking_pay", args(trackingId, "[]"));
    host.type("estacionamento_numero_ticket", ticket);
    host.tap("estacionamento_consultar_ticket");
    host.waitFor(5000, () -> host.top() instanceof PagarTicketWPSActivity);
  }

  void typeCard(String number) {
    host.type("pagamento_numero_cartao", number);
    host.type("pagamento_nome_cartao", "ANA SOUZA");
    host.type("pagamento_validade_cartao", "12/2030");
    host.type("pagamento_codigo_cartao", "123");
    host.type("pagamento_documento_cartao", "52998224725");
  }

  boolean waitForTop(Class<?> screen) {
    return host.waitFor(8000, () -> screen.isInstance(host.top()));
  }

  /** A new ticket on the stand-in that entered `minutes` ago. */
  static String ticket(int minutes, String plate) throws Exception {
    JSONObject body = new JSONObject().put("minutos", minutes).put("placa", plate == null ? JSONObject.NULL : plate);
    return new JSONObject(http("POST", "http://127.0.0.1:8703/_ticket", body.toString())).getString("numero");
  }

  /** The camera sees a QR code of that text from now on (centred in a 320x470 frame). */
  static void camera(String text) throws Exception {
    com.google.zxing.common.BitMatrix code = new com.google.zxing.qrcode.QRCodeWriter()
        .encode(text, com.google.zxing.BarcodeFormat.QR_CODE, 180, 180);
    java.awt.image.BufferedImage image = new java.awt.image.BufferedImage(320, 470,
        java.awt.image.BufferedImage.TYPE_INT_RGB);
    for (int y = 0; y < 470; y++) {
      for (int x = 0; x < 320; x++) {
        int cx = x - 70, cy = y - 145;
        boolean dark = cx >= 0 && cy >= 0 && cx < 180 && cy < 180 && code.get(cx, cy);
        image.setRGB(x, y, dark ? 0 : 0xFFFFFF);
      }
    }
    java.io.File file = java.io.File.createTempFile("wps-camera", ".png");
    file.deleteOnExit();
    javax.imageio.ImageIO.write(image, "png", file);
    System.setProperty("camera.image", file.getPath());
  }

  /** What a stand-in server was sent (GET /_recorded). */
  static JSONArray recorded(int port) throws Exception {
    return new JSONArray(http("GET", "http://127.0.0.1:" + port + "/_recorded", null));
  }

  static String http(String method, String url, String body) throws Exception {
    HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
    c.setRequestMethod(method);
    if (body != null) {
      c.setDoOutput(true);
      try (OutputStream out = c.getOutputStream()) {
        out.write(body.getBytes(StandardCharsets.UTF_8));
      }
    }
    try (InputStream in = c.getInputStream()) {
      return new String(in.readAllBytes(), StandardCharsets.UTF_8);
    }
  }
}
