package br.com.ralratro.mbleitornf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.List;
import java.util.Map;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import start.StandInServers;

@RunWith(RobolectricTestRunner.class)
public class ScanTest extends ReaderRig {

  @Test
  public void withoutApiKeyTheReadTextGoesToDart() throws Exception {
    cameraSees(RECEIPT, 60, 135, 200);
    MBLBarcodeActivity reader = openFromDart("").get();
    answerCameraPermission(reader, true);
    settleUntil(reader::isFinishing);
    assertEquals(List.of(Map.of("response", RECEIPT)), results);
    assertEquals("sdk: iniciou leitor", ((Map<?, ?>) analytics.get(0)).get("action"));
    assertTrue(replies.isEmpty());
  }

  @Test
  public void withApiKeyTheMetadataIsAskedAndItsUnsignedAnswerRefused() throws Exception {
    cameraSees(RECEIPT, 60, 135, 200);
    MBLBarcodeActivity reader = openFromDart("chave-do-app").get();
    answerCameraPermission(reader, true);
    settleUntil(reader::isFinishing);
    String sent = StandInServers.recorded(8702);
    assertTrue(sent, sent.contains("\"x-api-key\": \"chave-do-app\"") && sent.contains(KEY));
    assertEquals(List.of(Map.of("response", RECEIPT)), results);
    assertTrue(analytics.toString(), analytics.toString().contains("ERRO - Chave de assinatura desconhecida"));
  }
}
