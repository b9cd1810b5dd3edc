/*
 * Hosts a ZaptWebView inside a Flutter platform view and links it to Dart over channels named with
 * the instance id. The constructor registers this object as handler on a method channel, then
 * builds the web view from the creation arguments: initial URL, injected script and JavaScript
 * channel names. Dart sends loadURL and runJavascript through that method channel, while each
 * finished page load sends its URL back on a separate string message channel from the main thread.
 * dispose clears the handler and destroys the view.
 */
package tech.galvero.zapt_sdk_flutter;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.View;
import android.webkit.ValueCallback;
import android.webkit.WebSettings;

import io.flutter.plugin.common.BasicMessageChannel;
import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugin.common.StringCodec;
import io.flutter.plugin.platform.PlatformView;

import java.util.ArrayList;
import java.util.Map;

import tech.galvero.sdk.webapp.ZaptWebView;

public class ZaptWebViewPlatFormView implements PlatformView, MethodChannel.MethodCallHandler {

    protected static final String BLANK_URL = "about:blank";

    private ZaptWebView webView;
    private BinaryMessenger messenger;
    private Context context;
    private int instanceId;

    ZaptWebViewPlatFormView(Context context, BinaryMessenger messenger, int instanceId,Map<String, Object> arguments) {
        this.messenger = messenger;
        this.context = context;
        this.instanceId = instanceId;

        // The Dart side must use the same name, built from the same instance id, or its calls
        // never reach this handler.
        MethodChannel methodChannel = new MethodChannel(messenger, "zapt_web_view_" + instanceId);
        methodChannel.setMethodCallHandler(this);
        initWebView(context, arguments);
    }

    @Override
    public View getView() {
        return webView;
    }

    @Override
    public void onMethodCall(MethodCall methodCall, MethodChannel.Result result) {
        switch (methodCall.method) {
            case "loadURL":
                // The result is sent at once, before the page has loaded.
                webView.loadUrl((String) methodCall.arguments);
                result.success(null);
                break;

            case "runJavascript":
                // The result is only sent from the callback, so the Dart call waits for the
                // script's string value.
                webView.evaluateJavaScriptWithFallback((String) methodCall.arguments, new ValueCallback<String>() {
                    @Override
                    public void onReceiveValue(String o) {
                        result.success(o);
                    }
                });
                break;

            default:
                result.notImplemented();
        }
    }

    @Override
    public void dispose() {
        // A new channel object with the same name replaces the registration, so clearing its
        // handler stops calls to this view.
        new MethodChannel(messenger, "zapt_web_view_" + instanceId).setMethodCallHandler(null);
        webView.destroy();
    }

    void initWebView(Context context, Map<String, Object> arguments) {
        webView = new ZaptWebView(context);
        loadInitialSettingsWebView(webView.getSettings());
        startChannelOnPageFinished();

        if (arguments != null && !arguments.isEmpty()) {
            // A null or empty initialURL loads about:blank, while a missing key loads nothing at
            // all.
            if (arguments.containsKey("initialURL")) {
                String initialPage = (String) arguments.get("initialURL");
                if (!TextUtils.isEmpty(initialPage)) {
                    webView.loadUrl(initialPage);
                } else {
                    webView.loadUrl(BLANK_URL);
                }
            }

            if (arguments.containsKey("injectedJavaScript")) {
                String injectedJavaScript = (String) arguments.get("injectedJavaScript");
                if (!TextUtils.isEmpty(injectedJavaScript)) {
                    webView.setInjectedJS(injectedJavaScript);
                }
            }

            if (arguments.containsKey("javascriptChannels")) {
                // The value is cast to a list of strings, and each name is exposed to page
                // JavaScript as an object of that name.
                ArrayList<String> javascriptChannels = (ArrayList<String>) arguments.get("javascriptChannels");
                if (!javascriptChannels.isEmpty()) {
                    addJavaScriptChannels(javascriptChannels);
                }
            }
        }
    }

    void loadInitialSettingsWebView(WebSettings webSettings) {
        // Compatibility mode lets secure pages load some insecure content instead of blocking it
        // all.
        webSettings.setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
        webView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
    }

    void startChannelOnPageFinished() {
        // Bound to the main looper so results can be moved onto the main thread.
        Handler handler = new Handler(context.getMainLooper());
        webView.setOnPageFinished((String url) -> {
            Runnable runnable = () -> {
                BasicMessageChannel<String> onPageFinishedMessageChannel =
                        new BasicMessageChannel<>(messenger, "on-page_finished_" + instanceId, StringCodec.INSTANCE);
                onPageFinishedMessageChannel.send(url);
            };

            // Flutter channels must be used from the main thread
            if (handler.getLooper() == Looper.myLooper()) {
                runnable.run();
            } else {
                handler.post(runnable);
            }
        });
    }

    void addJavaScriptChannels(ArrayList<String> javaScriptChannelNames) {
        for (String namesJS : javaScriptChannelNames) {
            final JavascriptChannel javaScriptChannel = createJavascriptChannel(namesJS);
            webView.addJavascriptInterface(javaScriptChannel, namesJS);
        }
    }

    private JavascriptChannel createJavascriptChannel(String javaScriptChannelName) {
        // Each channel gets its own handler on the main looper.
        Handler handler = new Handler(context.getMainLooper());

        return new JavascriptChannel(javaScriptChannelName, messenger, handler);
    }
}
