/*
 * Tests the scan screen opened from Dart, with a code inside the frame and the permission granted.
 * Without an api key the read text goes straight to Dart. With one, the metadata request carries
 * the key, the URL and the package name as host; because the answer is unsigned, the raw text
 * still goes to Dart and analytics records the signature error.
 */
package br.com.ralratro.mbleitornf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.List;
import java.util.Map;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.json.JSONObject;

@RunWith(RobolectricTestRunner.class)
public class ScanTest extends ReaderRig {

  @Test
  public void withoutApiKeyTheReadTextGoesToDart() throws Exception {
    cameraSees(RECEIPT, 60, 135, 200);
    MBLBarcodeActivity reader = openFromDart("");
    host.permission(true);
    settleUntil(reader::isFinishing);
    assertEquals(List.of(Map.of("response", RECEIPT)), results);
  }

  @Test
  public void withApiKeyTheMetadataIsAskedAndItsUnsignedAnswerRefused() throws Exception {
    cameraSees(RECEIPT, 60, 135, 200);
    MBLBarcodeActivity reader = openFromDart("chave-do-app");
    host.permission(true);
    settleUntil(reader::isFinishing);
    JSONObject sent = lastSent();
    assertTrue(sent.getString("path").endsWith("/leitor/api/v2/url_meta.json"));
    assertEquals("chave-do-app", sent.getString("x-api-key"));
    assertEquals(RECEIPT, sent.getJSONObject("body").getString("url"));
    assertEquals(app.getPackageName(), sent.getJSONObject("body").getString("host"));
    assertEquals(List.of(Map.of("response", RECEIPT)), results);
    assertTrue(analytics.toString(), analytics.toString().contains("ERRO - Chave de assinatura desconhecida"));
  }
}
