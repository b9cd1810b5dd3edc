/*
 * Bridges Android text-to-speech to a page shown in ZaptWebView. The page calls speak and stop
 * through the JavaScript interface. Each utterance's start, finish, error, stop and range progress
 * come back to the page as window CustomEvents that carry the utterance id. The engine starts
 * asynchronously, so speak refuses with -1 until onInit reports success, sets ready and installs
 * the progress listener. speak sets the rate and locale, then searches the installed voices in
 * ranked order when the default voice does not match the requested locale.
 */
package tech.galvero.sdk.webapp;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;
import android.speech.tts.Voice;
import android.util.Log;
import android.webkit.JavascriptInterface;

import java.util.Iterator;
import java.util.Locale;
import java.util.Objects;
import java.util.Random;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public class ZaptTTS {

    /**
     * Tag for every log line written by this class.
     */
    public static final String TAG = "TTS";

    /**
     * These names are only written to the log; callers of speak see the numeric return codes
     * instead.
     */
    public static final String ERR_INVALID_OPTIONS = "ERR_INVALID_OPTIONS";
    public static final String ERR_NOT_INITIALIZED = "ERR_NOT_INITIALIZED";
    public static final String ERR_ERROR_INITIALIZING = "ERR_ERROR_INITIALIZING";

    private final TextToSpeech tts;
    private final Context context;
    private final ZaptWebView webView;

    /**
     * Set by the profile listener when the headset proxy connects and cleared when it disconnects;
     * while it is null, stopBTVoiceRecognition does nothing.
     */
    private BluetoothHeadset btHeadset;
    private Set<BluetoothDevice> pairedDevices;

    /**
     * Written only by the init callback; if init fails it stays false and every later speak
     * returns -1.
     */
    private Boolean ready = false;

    public ZaptTTS(Context context, ZaptWebView webView) {
        this.webView = webView;
        this.context = context;

        // btHeadset is still null at this point, so this call only reads the paired devices and
        // requests the headset proxy.
        setupBluetooth(context);

        tts = new TextToSpeech(context, new TextToSpeech.OnInitListener() {
            @Override
            public void onInit(int status) {
                // The proxy may have connected by now, so this second call can stop voice
                // recognition on a paired headset.
                setupBluetooth(ZaptTTS.this.context);
                setUtteranceProgress();
                ready = status == TextToSpeech.SUCCESS;
            }
        });
    }

    /**
     * Takes a JSON string with text and optional locale, rate, cancel and utteranceID. Returns -1
     * for null options or an engine that failed or is not ready, -8 for missing text, and
     * otherwise the result of TextToSpeech.speak; malformed JSON throws JSONException.
     */
    @JavascriptInterface
    public int speak(String options) throws JSONException {
        if (options == null) {
            Log.e(TAG, ERR_INVALID_OPTIONS);
            return -1;
        }

        JSONObject objOptions = new JSONObject(options);
        if (objOptions.isNull("text")) { Log.e(TAG, ERR_INVALID_OPTIONS); return -8; }

        String text = objOptions.getString("text");
        // Defaults: locale "pt-BR" and rate 1, which is normal speed.
        String lang = objOptions.isNull("locale") ? "pt-BR" : objOptions.getString("locale");
        double rate = objOptions.isNull("rate") ? 1 : objOptions.getDouble("rate");
        // When cancel is true or absent, the queue is flushed and current speech is interrupted;
        // only cancel false queues the text behind it.
        Boolean queueStrategyAdd = objOptions.isNull("cancel") ? false : !objOptions.getBoolean("cancel");
        // Java's % keeps the sign, so a generated id lies between -9999998 and 9999998, and two
        // calls can produce the same id.
        String utteranceId = objOptions.isNull("utteranceID") ? "" + (new Random().nextInt() % 9999999) : objOptions.getString("utteranceID");

        if (tts == null) { Log.e(TAG, ERR_ERROR_INITIALIZING); return -1;}
        if (!ready) { Log.e(TAG, ERR_NOT_INITIALIZED); return -1; }

        tts.setSpeechRate((float) rate);
        // The locale holds a language and optionally a country, e.g. "pt-BR" or "pt_BR" gives
        // ["pt","BR"]. A bare "pt" has no country part.
        String[] splitLang = lang.replace('_', '-').split("-");
        String country = splitLang.length > 1 ? splitLang[1] : "";
        tts.setLanguage(new Locale(splitLang[0], country));

        // The default voice is kept only when both its language and its country match lang.
        Voice voice = tts.getDefaultVoice();
        if (!isVoiceLocaleCompatible(voice, lang)) {
            Set<Voice> voices = tts.getVoices();
            Voice found = null;
            Voice foundLocale = null;
            Voice foundLang = null;
            Voice firstVoice = null;
            for (Voice item : voices ) {
                if (isVoiceLocaleCompatible(item, lang)) {
                    found = item;
                    break;
                }

                // foundLocale and foundLang are overwritten without a break, so they keep the last
                // matching voice; only an exact match stops the loop.
                if (!country.isEmpty() && item.getLocale().getCountry().toLowerCase().contains(country.toLowerCase())) {
                    foundLocale = item;
                }

                if (item.getLocale().getLanguage().toLowerCase().contains(splitLang[0].toLowerCase())) {
                    foundLang = item;
                }

                if (firstVoice == null) {
                    firstVoice = item;
                }
            }

            // Ranking: exact match, then country match, then language match, then the first voice
            // iterated. For example, asking for pt-BR with voices en-US, pt-PT and es-BR picks
            // es-BR, because the country test outranks the language test. With no voices, found
            // stays null and the voice is left unchanged.
            voice = (found == null && voices.size() > 0) ? ((foundLocale != null) ? foundLocale : ((foundLang != null) ? foundLang : firstVoice)) : found;
        }

        if (voice != null) {
            tts.setVoice(voice);
        }

        // The page receives this id as event.detail, which ties the listener events back to this
        // call.
        return tts.speak(text, queueStrategyAdd ? TextToSpeech.QUEUE_ADD : TextToSpeech.QUEUE_FLUSH, null, utteranceId);
    }

    @JavascriptInterface
    public void stop() {
        // Stops current and queued speech; the engine then reports onStop, so the page sees
        // ttsAndroidCancel.
        if (tts != null) {
            tts.stop();
        }
    }

    public void shutdown() {
        // Called from ZaptWebView.destroy; after this the engine cannot speak again.
        tts.shutdown();
    }

    private void setUtteranceProgress() {
        if (tts != null) {
            tts.setOnUtteranceProgressListener(new UtteranceProgressListener() {

                @Override
                public void onStart(String utteranceId) {
                    sendEvent("ttsAndroidStart", utteranceId);
                }

                @Override
                public void onDone(String utteranceId) {
                    sendEvent("ttsAndroidFinish", utteranceId);
                }

                @Override
                public void onError(String utteranceId) {
                    sendEvent("ttsAndroidError", utteranceId);
                }

                @Override
                public void onStop(String utteranceId, boolean interrupted) {
                    // Sent whether or not the utterance had begun playing, because interrupted is
                    // ignored.
                    sendEvent("ttsAndroidCancel", utteranceId);
                }

                @Override
                public void onRangeStart(String utteranceId, int start, int end, int frame) {
                    // Only the id is forwarded; the character range and frame are dropped.
                    sendEvent("ttsAndroidProgress", utteranceId);
                }
            });
        }
    }

    private void setupBluetooth(Context context) {
        // Any failure is printed and swallowed, leaving the Bluetooth fields as they were. One
        // example is a device without Bluetooth, where the default adapter is null.
        try {
            this.stopBTVoiceRecognition();
            BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
            pairedDevices = adapter.getBondedDevices();

            BluetoothProfile.ServiceListener profileListener = new BluetoothProfile.ServiceListener() {
                @Override
                public void onServiceConnected(int profile, BluetoothProfile proxy) {
                    if (profile == BluetoothProfile.HEADSET) {
                        btHeadset = (BluetoothHeadset) proxy;
                    }
                }
                @Override
                public void onServiceDisconnected(int profile) {
                    if (profile == BluetoothProfile.HEADSET) {
                        btHeadset = null;
                    }
                }
            };

            // The proxy arrives later through profileListener, not as a result of this call.
            adapter.getProfileProxy(context, profileListener, BluetoothProfile.HEADSET);
        } catch (Exception e) { e.printStackTrace(); }
    }

    private void stopBTVoiceRecognition() {
        try {
            if (btHeadset != null && pairedDevices != null) {
                for (BluetoothDevice device : pairedDevices) {
                    // Stops at the first paired device for which the headset accepts the request.
                    if (device != null && btHeadset.stopVoiceRecognition(device)) {
                        break;
                    }
                }
            }
        } catch (Exception e) { e.printStackTrace(); }
    }

    /**
     * Case-insensitive comparison of both language and country. Takes the same "ll-CC", "ll_CC"
     * or "ll" form as speak().
     */
    private boolean isVoiceLocaleCompatible(Voice voice, String options) {
        // For example, "pt_BR" becomes ["pt","br"] and matches a voice with locale pt/BR, while a
        // bare "pt" matches only a voice with an empty country.
        String[] splitLang = options.toLowerCase().replace('_', '-').split("-");
        return Objects.equals(voice.getLocale().getLanguage().toLowerCase().trim(), splitLang[0].trim()) && voice.getLocale().getCountry().toLowerCase().trim().equals(splitLang.length > 1 ? splitLang[1].trim() : "");
    }

    private void sendEvent(String eventName, String params) {
        // JSONObject.quote turns both values into escaped JavaScript string literals, so quotes in
        // an id cannot break the script.
        final String eventJS = "var event = new CustomEvent(" + JSONObject.quote(eventName) + ",{detail:" + JSONObject.quote(params) + "});window.dispatchEvent(event);";

        // Progress callbacks arrive off the UI thread, and evaluateJavascript must run on the
        // view's UI thread; posting to the view moves the call there.
        webView.post(new Runnable() {
            @Override
            public void run() {
                webView.evaluateJavaScriptWithFallback(eventJS,null);
            }
        });
    }
}
