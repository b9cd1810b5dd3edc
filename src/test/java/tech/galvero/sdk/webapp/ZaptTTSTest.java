/*
 * Drives ZaptTTS.speak with JSON option strings against Robolectric's shadow TextToSpeech,
 * checking the codes it returns and the language and queue mode each call leaves on the engine.
 * Each test starts from LocationTesting.newProcess with a new ZaptTTS bound to a new ZaptWebView,
 * and reads the TextToSpeech instance Robolectric created last.
 */
package tech.galvero.sdk.webapp;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.speech.tts.TextToSpeech;
import java.util.Locale;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowTextToSpeech;
import start.Device;
import tech.galvero.sdk.location.LocationTesting;

/** How AndroidTTS.speak reads the page's options. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {Device.Page.class, Device.Speech.class})
public class ZaptTTSTest {
  private ZaptTTS tts;
  private ShadowTextToSpeech engine;

  @Before
  public void speech() {
    LocationTesting.newProcess();
    Application app = RuntimeEnvironment.getApplication();
    tts = new ZaptTTS(app, new ZaptWebView(app));
    engine = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance());
  }

  @Test
  public void speakRefusesUntilTheEngineIsReadyAndWithoutText() throws Exception {
    assertEquals(-1, tts.speak("{\"text\": \"Olá\"}"));
    // Before the main looper is idled, even valid text gives -1; idling runs the queued work,
    // after which speak accepts text.
    ShadowLooper.idleMainLooper();
    assertEquals(-1, tts.speak(null));
    // Once ready, null input still gives -1, while options that lack text give -8.
    assertEquals(-8, tts.speak("{\"locale\": \"pt-BR\"}"));
    assertEquals(TextToSpeech.SUCCESS, tts.speak("{\"text\": \"Olá\"}"));
  }

  @Test
  public void localeCancelAndDefaults() throws Exception {
    ShadowLooper.idleMainLooper();
    tts.speak("{\"text\": \"Olá\"}");
    // With no locale given, speak sets pt_BR, and with no cancel option it flushes the queue.
    assertEquals(new Locale("pt", "BR"), engine.getCurrentLanguage());
    assertEquals(TextToSpeech.QUEUE_FLUSH, engine.getQueueMode());

    // An underscore locale such as en_US is split into language en and country US; cancel false
    // queues after current speech instead of flushing.
    tts.speak("{\"text\": \"Hello\", \"locale\": \"en_US\", \"cancel\": false}");
    assertEquals(new Locale("en", "US"), engine.getCurrentLanguage());
    assertEquals(TextToSpeech.QUEUE_ADD, engine.getQueueMode());
    tts.speak("{\"text\": \"Again\", \"cancel\": true}");
    assertEquals(TextToSpeech.QUEUE_FLUSH, engine.getQueueMode());

    assertEquals(TextToSpeech.SUCCESS, tts.speak("{\"text\": \"Olá\", \"locale\": \"pt\"}"));
    assertEquals("a bare language needs no country", new Locale("pt"), engine.getCurrentLanguage());
  }
}
