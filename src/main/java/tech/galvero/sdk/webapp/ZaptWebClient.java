package tech.galvero.sdk.webapp;

import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * When a page has finished loading, runs the view's injected JavaScript, then its page-finished
 * callback.
 */
public class ZaptWebClient extends WebViewClient {
    @Override
    public void onPageFinished(WebView view, String url) {
        super.onPageFinished(view, url);
        if (view instanceof ZaptWebView) {
            ((ZaptWebView) view).callInjectedJS();
            ((ZaptWebView) view).callCallbackOnPageFinished(url);
        }
    }
}
