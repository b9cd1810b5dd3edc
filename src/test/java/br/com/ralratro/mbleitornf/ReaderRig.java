package br.com.ralratro.mbleitornf;

import static org.junit.Assert.assertTrue;

import android.app.Application;
import com.google.mlkit.vision.camera.CameraXSource;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;
import javax.imageio.ImageIO;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import start.Host;
import start.StandInServers;

/** What the reader's tests share: the app started by the host, the stand-in server, a QR image. */
public abstract class ReaderRig {
  static final String CHANNEL = "com.zenlefen.base.zenlefen_mobile";
  static final String KEY = "35251112345678000190650010000012341123456789";
  static final String RECEIPT = "http://127.0.0.1:8702/nfce/qrcode?p=" + KEY + "|2|1|1|4E1A";
  /** Robolectric's screen is 320x470 px; the frame (delimitador) is the 240x240 square in its middle. */
  static final int WIDTH = 320, HEIGHT = 470;

  Host host;
  Application app;
  List<Object> results;
  List<Object> analytics;

  @Before
  public void launch() throws Exception {
    StandInServers.ensure(8702);
    host = Host.launch();
    app = host.app();
  }

  @After
  public void noImage() {
    System.clearProperty(CameraXSource.IMAGE_PROPERTY);
  }

  /** The camera sees a white frame holding a QR code of text, size px wide, at (left, top). */
  static void cameraSees(String text, int left, int top, int size) throws Exception {
    BitMatrix matrix = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, size, size);
    BufferedImage image = new BufferedImage(WIDTH, HEIGHT, BufferedImage.TYPE_INT_RGB);
    for (int y = 0; y < HEIGHT; y++) {
      for (int x = 0; x < WIDTH; x++) {
        boolean dark = x >= left && y >= top && x < left + size && y < top + size && matrix.get(x - left, y - top);
        image.setRGB(x, y, dark ? 0 : 0xFFFFFF);
      }
    }
    File file = File.createTempFile("camera", ".png");
    file.deleteOnExit();
    ImageIO.write(image, "png", file);
    System.setProperty(CameraXSource.IMAGE_PROPERTY, file.getPath());
  }

  /** Dart listens to the reader's two streams and calls open_qrcode_nfce; the reader's screen comes up. */
  MBLBarcodeActivity openFromDart(String apiKey) {
    results = host.listen(CHANNEL + "/result");
    analytics = host.listen(CHANNEL + "/qrcode");
    host.call(CHANNEL, "open_qrcode_nfce", Map.of("apiKey", apiKey));
    return (MBLBarcodeActivity) host.top();
  }

  /** The last request the receipt-reader API was sent: {path, x-api-key, body}. */
  static JSONObject lastSent() throws Exception {
    JSONArray sent = StandInServers.recorded(8702);
    return sent.getJSONObject(sent.length() - 1);
  }

  void settleUntil(BooleanSupplier done) {
    assertTrue("timed out", host.waitFor(10000, done));
  }
}
