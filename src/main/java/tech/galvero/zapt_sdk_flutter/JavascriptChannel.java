/*
 * Relays strings posted by page JavaScript to Dart over a BasicMessageChannel with the given name
 * and a string codec. postMessage can be called on the WebView's bridge thread, but the send must
 * happen on the handler's thread. It therefore runs directly when already on that looper and is
 * posted to the handler otherwise.
 */
package tech.galvero.zapt_sdk_flutter;

import android.os.Handler;
import android.os.Looper;
import android.webkit.JavascriptInterface;

import androidx.annotation.NonNull;

import io.flutter.plugin.common.BasicMessageChannel;
import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.StringCodec;

public class JavascriptChannel {
    private final Handler platformThreadHandler;
    private final BinaryMessenger binaryMessenger;
    private final String channelName;

    public JavascriptChannel(
            String channelName,
            @NonNull BinaryMessenger binaryMessenger,
            @NonNull Handler platformThreadHandler) {
        this.platformThreadHandler = platformThreadHandler;
        this.binaryMessenger = binaryMessenger;
        this.channelName = channelName;
    }


    @JavascriptInterface
    public void postMessage(String message) {
        Runnable postMessageRunnable =
                () -> {
                    BasicMessageChannel<String> messageChannel =
                            new BasicMessageChannel<>(binaryMessenger, channelName, StringCodec.INSTANCE);
                    messageChannel.send(message);
                };
        if (platformThreadHandler.getLooper() == Looper.myLooper()) {
            postMessageRunnable.run();
        } else {
            platformThreadHandler.post(postMessageRunnable);
        }
    }
}
