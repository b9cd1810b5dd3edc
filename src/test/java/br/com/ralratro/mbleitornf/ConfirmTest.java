/*
 * Tests the receipt confirmation screen, started over a scan screen opened from Dart with an api
 * key. Its metadata is fetched straight from the local server on port 8702. PageHost wraps the
 * screen's WebView so that a test controls when the page loads and answers. Confirming posts the
 * page's html; an empty page gets the server's error dialog; and the change-of-way dialog offers
 * one alternative before only giving up is left.
 */
package br.com.ralratro.mbleitornf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;
import br.com.ralratro.mbleitornf.modelo.MBLMetadadosNota;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import start.PageHost;

/**
 * The confirmation screen, begun behind the signature check (the stand-in server can't sign): over
 * the scan screen that Dart opened with an apiKey, it gets the metadata that the server answered
 * for the scanned receipt, as the scan screen hands on a signed answer.
 */
@RunWith(RobolectricTestRunner.class)
public class ConfirmTest extends ReaderRig {
  private MBLExibirNotaActivity screen;
  private PageHost page;

  @Before
  public void openConfirmation() throws Exception {
    MBLBarcodeActivity reader = openFromDart("chave-do-app");
    // The metadata is asked of the server directly, with the key the reader was opened with,
    // because the scan screen would not pass on an unsigned answer.
    MBLMetadadosNota metadados = new MBLMetadadosNota(new JSONObject(post(
        "leitor/api/v2/url_meta.json", new JSONObject().put("url", RECEIPT).put("plataforma", "android").put("host", "t"))));
    metadados.setUrlPrincipal(RECEIPT);
    reader.startActivity(new Intent(reader, MBLExibirNotaActivity.class).putExtra(MBLExibirNotaActivity.METADADOS_NOTA, metadados));
    // settle lets the started activity reach the top before it is read.
    host.settle();
    screen = (MBLExibirNotaActivity) host.top();
    page = new PageHost(screen.webView);
  }

  @Test
  public void confirmingSendsThePageAndEndsTheReading() throws Exception {
    assertTrue(page.load());
    // Once the receipt URL loads, the screen evaluates a script that contains .detalhes.
    assertEquals(RECEIPT, shadowOf(screen.webView).getLastLoadedUrl());
    assertTrue(shadowOf(screen.webView).getLastEvaluatedJavascript().contains(".detalhes"));
    screen.findViewById(R.id.botao_confirmar_nota).performClick();
    assertTrue(page.answer());
    settleUntil(screen::isFinishing);
    // Dart's result stream gets the receipt URL. The last request is processa_nfe, with the
    // receipt as url_alternativa and the loaded page, holding the access key, as html.
    assertEquals(List.of(Map.of("response", RECEIPT)), results);
    assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
    assertEquals("/leitor/api/v1/processa_nfe.json", lastSent().getString("path"));
    JSONObject sent = lastSent().getJSONObject("body");
    assertEquals(RECEIPT, sent.getString("url_alternativa"));
    assertTrue(sent.getString("html").contains("Chave de acesso " + KEY));
  }

  @Test
  public void anEmptyPageIsRefusedWithTheServersErrors() throws Exception {
    // No page.load() here, so the html sent is empty. The server's message shows in a dialog, the
    // screen stays open and Dart gets nothing.
    screen.findViewById(R.id.botao_confirmar_nota).performClick();
    assertTrue(page.answer());
    settleUntil(() -> message() != null && message().contains("html"));
    assertEquals("campo html vazio", message());
    assertFalse(screen.isFinishing());
    assertTrue(results.isEmpty());
  }

  @Test
  public void changingTheWayOffersTheAlternativeThenGivingUp() throws Exception {
    page.load();
    screen.findViewById(R.id.botao_mudar_envio).performClick();
    Dialog offer = ShadowDialog.getLatestDialog();
    View next = offer.findViewById(R.id.botao_dialog_tentativa_alternativa);
    assertEquals("Tentar alternativa", ((TextView) next).getText().toString());
    // The first alternative loads the consulta URL for the same access key and retitles the bar
    // "Alternativa 1".
    next.performClick();
    assertTrue(page.load());
    assertTrue(shadowOf(screen.webView).getLastLoadedUrl().endsWith("/nfce/consulta?chave=" + KEY));
    assertEquals("Alternativa 1", screen.getSupportActionBar().getTitle().toString());

    // With the alternative used up, the dialog hides its retry button; giving up logs the cancel
    // action to analytics and finishes without a result.
    screen.findViewById(R.id.botao_mudar_envio).performClick();
    Dialog none = ShadowDialog.getLatestDialog();
    assertEquals(View.GONE, none.findViewById(R.id.botao_dialog_tentativa_alternativa).getVisibility());
    assertEquals("Sem alternativas", ((TextView) none.findViewById(R.id.titulo_dialog)).getText().toString());
    none.findViewById(R.id.botao_dialog_desistir).performClick();
    assertEquals("sdk: cancelou - AcaoWebviewEnvioOutraForma", ((Map<?, ?>) analytics.get(analytics.size() - 1)).get("action"));
    assertTrue(results.isEmpty());
    assertTrue(screen.isFinishing());
  }

  /**
   * Returns null unless a dialog with a message view is showing, so settleUntil can poll it.
   */
  private String message() {
    Dialog dialog = ShadowDialog.getLatestDialog();
    TextView text = dialog == null ? null : dialog.findViewById(android.R.id.message);
    return dialog != null && dialog.isShowing() && text != null ? text.getText().toString() : null;
  }

  /**
   * Posts straight to port 8702 with the same x-api-key that openFromDart passed, and returns the
   * response body.
   */
  static String post(String path, JSONObject body) throws Exception {
    HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:8702/" + path).openConnection();
    c.setRequestMethod("POST");
    c.setDoOutput(true);
    c.setRequestProperty("x-api-key", "chave-do-app");
    try (OutputStream out = c.getOutputStream()) {
      out.write(body.toString().getBytes(StandardCharsets.UTF_8));
    }
    return new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
  }
}
