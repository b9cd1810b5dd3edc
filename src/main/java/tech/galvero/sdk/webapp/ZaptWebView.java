/*
 * A WebView whose constructors all enable JavaScript, DOM storage and file and content access.
 * Each constructor also exposes a ZaptTTS instance to pages as window.AndroidTTS and registers the
 * view with the ZaptSDK singleton. Hosts can supply a script to run inside the page and a callback
 * for finished loads. Both are only stored here and act when callInjectedJS or
 * callCallbackOnPageFinished is invoked. destroy releases the speech engine before the view
 * itself.
 */
package tech.galvero.sdk.webapp;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;

import tech.galvero.sdk.location.ZaptSDK;

/**
 * Custom web view for the SDK. This webview runs javascript and exposes text to speech to the page
 */
public class ZaptWebView extends WebView {

    /**
     * Body of the script that callInjectedJS runs; when it is null or empty, nothing runs.
     */
    String injectedJS;
    /**
     * Receives the URL passed to callCallbackOnPageFinished; when it is null, the call does
     * nothing.
     */
    Callback onPageFinished;
    ZaptTTS tts;

    public ZaptWebView(Context context) {
        super(context);
        init(context);
    }

    public ZaptWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public ZaptWebView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    private void init(Context context) {
        setWebViewClient(new ZaptWebClient());
        setWebChromeClient(new WebChromeClient());
        // The object's @JavascriptInterface methods become reachable from pages loaded after this
        // registration.
        tts = new ZaptTTS(context, this);
        addJavascriptInterface(tts, "AndroidTTS");

        WebSettings webSettings = getSettings();
        webSettings.setDomStorageEnabled(true);

        webSettings.setBuiltInZoomControls(true);
        webSettings.setDisplayZoomControls(false);

        webSettings.setAllowFileAccess(true);
        webSettings.setJavaScriptEnabled(true);
        webSettings.setAllowContentAccess(true);

        ZaptSDK.getInstance(context).setWebViewClient(this);

        // Allows to open developer tools inside the web view
        if ((context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0) {
            setWebContentsDebuggingEnabled(true);
        }
    }

    public void setInjectedJS(String injectedJS) {
        this.injectedJS = injectedJS;
    }

    public void setOnPageFinished(Callback onPageFinished) {
        this.onPageFinished = onPageFinished;
    }

    public void evaluateJavaScriptWithFallback(String js, ValueCallback<String> callback) {
        evaluateJavascript(js, callback);
    }

    public void callInjectedJS() {
        if (getSettings().getJavaScriptEnabled() && injectedJS != null && !TextUtils.isEmpty(injectedJS)) {
            // Wrapping the script in a function keeps its var declarations out of the page's
            // global scope.
            evaluateJavaScriptWithFallback("" +
                    "(function() {\n" +
                    injectedJS + ";\n" +
                    "})();", null);
        }
    }

    /**
     * Shuts the page's speech engine down with the view.
     */
    @Override
    public void destroy() {
        tts.shutdown();
        super.destroy();
    }

    public void callCallbackOnPageFinished(String url) {
        if (onPageFinished != null) {
            onPageFinished.execute(url);
        }
    }
}
