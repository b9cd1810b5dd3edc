package br.com.ralratro.mbleitornf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import com.google.mlkit.vision.camera.CameraXSource;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.velnolix.base.zenlefen_mobile.MainActivity;
import io.flutter.embedding.engine.dart.DartExecutor;
import io.flutter.plugin.common.EventChannel;
import io.flutter.plugin.common.MethodChannel;
import java.awt.image.BufferedImage;
import java.io.File;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;
import javax.imageio.ImageIO;
import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import start.CameraHost;
import start.StandInServers;

/** What the reader's tests share: the device (cameras, providers, servers), a QR image, the Dart side. */
public abstract class ReaderRig {
  static final String CHANNEL = "com.zenlefen.base.zenlefen_mobile";
  static final String KEY = "35251112345678000190650010000012341123456789";
  static final String RECEIPT = "http://127.0.0.1:8702/nfce/qrcode?p=" + KEY + "|2|1|1|4E1A";
  /** Robolectric's screen is 320x470 px; the frame (delimitador) is the 240x240 square in its middle. */
  static final int WIDTH = 320, HEIGHT = 470;

  Application app;
  final List<Object> results = new ArrayList<>();
  final List<Object> analytics = new ArrayList<>();
  final List<Object> replies = new ArrayList<>();

  @Before
  public void device() throws Exception {
    app = RuntimeEnvironment.getApplication();
    StandInServers.ensure(8702);
    CameraHost.startProviders(app);
    CameraHost.addCameras(app);
  }

  @After
  public void release() throws Exception {
    System.clearProperty(CameraXSource.IMAGE_PROPERTY);
    CameraHost.endProcess();
    Field instance = MBLeitorNF.class.getDeclaredField("instance");
    instance.setAccessible(true);
    instance.set(null, null);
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
  ActivityController<MBLBarcodeActivity> openFromDart(String apiKey) {
    MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
    DartExecutor dart = main.getFlutterEngine().getDartExecutor();
    dart.listen(CHANNEL + "/result", null, sink(results));
    dart.listen(CHANNEL + "/qrcode", null, sink(analytics));
    dart.invokeMethod(CHANNEL, "open_qrcode_nfce", Map.of("apiKey", apiKey), new MethodChannel.Result() {
      @Override public void success(Object result) { replies.add(result); }
      @Override public void error(String code, String message, Object details) { replies.add(code + ": " + message); }
      @Override public void notImplemented() { replies.add("not implemented"); }
    });
    return openStarted(main);
  }

  /** The reader's screen that activity started, up and shown. */
  static ActivityController<MBLBarcodeActivity> openStarted(Activity from) {
    Intent intent = shadowOf(from).getNextStartedActivity();
    assertEquals(MBLBarcodeActivity.class.getName(), intent.getComponent().getClassName());
    return Robolectric.buildActivity(MBLBarcodeActivity.class, intent).setup();
  }

  /** Answers the screen's camera permission request. */
  void answerCameraPermission(Activity activity, boolean grant) {
    assertEquals(Manifest.permission.CAMERA, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
    if (grant) {
      shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
    }
    activity.onRequestPermissionsResult(shadowOf(activity).getLastRequestedPermission().requestCode,
        new String[] {Manifest.permission.CAMERA},
        new int[] {grant ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED});
  }

  /** Runs the main looper (and the connections' worker threads) until done holds, 10 s at most. */
  static void settleUntil(BooleanSupplier done) throws InterruptedException {
    for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
      Thread.sleep(50);
    }
    assertTrue("timed out", done.getAsBoolean());
  }

  static void settle(long ms) {
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
  }

  private static EventChannel.EventSink sink(List<Object> into) {
    return new EventChannel.EventSink() {
      @Override public void success(Object event) { into.add(event); }
      @Override public void error(String code, String message, Object details) { into.add(code); }
      @Override public void endOfStream() {}
    };
  }
}
