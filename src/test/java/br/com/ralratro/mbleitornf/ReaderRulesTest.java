/*
 * Tests the reader's rules outside the plain scan: where in the camera frame a code must sit, what
 * happens without camera permission or a back camera, and how server answers become
 * MBLErroConexaoException statuses. The error cases point each connection at a one-off local
 * HttpServer by overriding getBaseUrl.
 */
package br.com.ralratro.mbleitornf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.pm.PackageManager;
import android.hardware.camera2.CameraManager;
import android.view.View;
import android.widget.TextView;
import br.com.ralratro.mbleitornf.conexao.MBLConexao;
import br.com.ralratro.mbleitornf.conexao.MBLConexaoConsultarMetadados;
import br.com.ralratro.mbleitornf.conexao.MBLConexaoListener;
import br.com.ralratro.mbleitornf.conexao.MBLConexaoProcessarNF;
import br.com.ralratro.mbleitornf.conexao.MBLErroConexaoException;
import com.sun.net.httpserver.HttpServer;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class ReaderRulesTest extends ReaderRig {

  /**
   * Opened from any activity (as the parking flow does), on a device whose only camera is the back
   * one it scans with: only a code inside the frame is read.
   */
  @Test
  public void onlyACodeInsideTheFrameIsRead() throws Exception {
    // Removing camera 1 and the front-camera feature leaves the back camera as the only one.
    shadowOf(app.getSystemService(CameraManager.class)).removeCamera("1");
    shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_FRONT, false);
    List<String> read = new ArrayList<>();
    // A plain Activity starts the reader, and the reader's listener collects whatever is read.
    Activity any = Robolectric.buildActivity(Activity.class).setup().get();
    MBLeitorNF.getInstance(any).setMBLeitorNFListener(read::add);
    MBLeitorNF.getInstance(any).iniciarLeitor(null);
    host.settle();
    MBLBarcodeActivity reader = (MBLBarcodeActivity) host.top();
    host.permission(true);

    // The frame is the centred 240x240 square, x 40 to 280 and y 115 to 355. A 120 px code at (0,
    // 0) lies partly outside it, so after 1.5 s nothing is read and the screen stays open.
    cameraSees(RECEIPT, 0, 0, 120);
    host.waitMs(1500);
    assertTrue(read.isEmpty());
    assertFalse(reader.isFinishing());
    assertEquals(View.VISIBLE, reader.findViewById(R.id.pontoRectBracode1).getVisibility());

    // A 200 px code at (60, 135) spans x 60 to 260 and y 135 to 335, wholly inside the frame, so
    // it is read once and the screen finishes.
    cameraSees(RECEIPT, 60, 135, 200);
    settleUntil(reader::isFinishing);
    assertEquals(List.of(RECEIPT), read);
  }

  @Test
  public void aRefusedCameraPermissionShowsTheDialogThatCloses() throws Exception {
    cameraSees(RECEIPT, 60, 135, 200);
    MBLBarcodeActivity reader = openFromDart("");
    // Refusing the permission shows the dialog, and tapping Entendi closes the reader with no
    // result for Dart.
    host.permission(false);
    assertEquals("Sem permissão para usar a câmera.", shownMessage());
    host.dialog("Entendi");
    assertTrue(reader.isFinishing());
    assertTrue(results.isEmpty());
  }

  @Test
  public void withoutTheCameraPermissionNothingIsRead() throws Exception {
    cameraSees(RECEIPT, 60, 135, 200);
    MBLBarcodeActivity reader = openFromDart("");
    // The permission is never answered here, so even a code inside the frame stays unread for two
    // seconds.
    host.waitMs(2000);
    assertFalse(reader.isFinishing());
    assertTrue(results.isEmpty());
  }

  @Test
  public void withoutABackCameraTheDialogSaysSoAndCloses() throws Exception {
    // Removing camera 0 and the camera feature leaves no back camera.
    shadowOf(app.getSystemService(CameraManager.class)).removeCamera("0");
    shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, false);
    MBLBarcodeActivity reader = openFromDart("");
    assertEquals("Câmera não disponível.", shownMessage());
    host.dialog("Entendi");
    assertTrue(reader.isFinishing());
  }

  @Test
  public void serverAnswersMapToTheReadersErrorCodes() throws Exception {
    // The metadata query keeps 401, 403, 404 and 500 as negative statuses and turns 418 into -500.
    assertEquals(-401, errorOf(401, "{}", false).getStatus());
    assertEquals(-403, errorOf(403, "{}", false).getStatus());
    assertEquals(-404, errorOf(404, "{}", false).getStatus());
    assertEquals(-500, errorOf(500, "{}", false).getStatus());
    assertEquals(-500, errorOf(418, "{}", false).getStatus());
    // The processing request joins a JSON errors list into one message with newlines, turns a
    // non-JSON 400 into -1001, and gives a 404 the generic retry message.
    assertEquals(-403, errorOf(403, "{}", true).getStatus());
    MBLErroConexaoException invalid = errorOf(400, "{\"errors\":[\"a\",\"b\"]}", true);
    assertEquals(-400, invalid.getStatus());
    assertEquals("a\nb", invalid.getMensagem());
    assertEquals(-1001, errorOf(400, "<html>", true).getStatus());
    assertEquals("Erro inesperado na conexão. Tente novamente.", errorOf(404, "{}", true).getMensagem());
  }

  /** The error a connection ends with when the server answers status with body. */
  private MBLErroConexaoException errorOf(int status, String body, boolean processing) throws Exception {
    HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    server.createContext("/", exchange -> {
      byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
      exchange.sendResponseHeaders(status, bytes.length);
      exchange.getResponseBody().write(bytes);
      exchange.close();
    });
    server.start();
    String base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    List<MBLConexao> ended = new ArrayList<>();
    MBLConexaoListener listener = new MBLConexaoListener() {
      @Override public void conexaoRetornouComSucesso(MBLConexao c) { ended.add(c); }
      @Override public void conexaoRetornouComErro(MBLConexao c) { ended.add(c); }
    };
    MBLConexao connection = processing
        ? new MBLConexaoProcessarNF(app, listener, RECEIPT, RECEIPT, "<p/>", "k") {
            @Override public String getBaseUrl() { return base; }
          }
        : new MBLConexaoConsultarMetadados(app, listener, RECEIPT, "k") {
            @Override public String getBaseUrl() { return base; }
          };
    try {
      connection.iniciar();
      settleUntil(() -> !ended.isEmpty());
    } finally {
      server.stop(0);
    }
    return connection.getErro();
  }

  /**
   * Assumes a dialog has been shown, and reads its standard message view.
   */
  private static String shownMessage() {
    Dialog dialog = ShadowDialog.getLatestDialog();
    return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
  }
}
