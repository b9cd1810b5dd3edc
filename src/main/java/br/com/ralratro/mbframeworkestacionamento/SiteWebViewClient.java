/*
 * Keeps an in-app browser screen in step with its WebView. The activity's progress bar is shown at
 * 0 when a page starts and hidden at 100 when it finishes, and the back and forward buttons are
 * enabled only when the history allows that move.
 */
package br.com.ralratro.mbframeworkestacionamento;

import android.graphics.Bitmap;
import android.view.View;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

public class SiteWebViewClient extends WebViewClient {

    public final ExibirSiteActivity activity;

    public SiteWebViewClient(ExibirSiteActivity activity) {
        super();
        this.activity = activity;
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        super.onPageFinished(view, url);
        activity.barraProgresso.setProgress(100);
        activity.barraProgresso.setVisibility(View.GONE);
        if (activity.webView.canGoBack()) {
            activity.botaoVoltar.setEnabled(true);
            // Full opacity (255) marks an enabled button; disabled ones are drawn at 125, roughly
            // half.
            activity.botaoVoltar.getBackground().setAlpha(255);
        } else {
            activity.botaoVoltar.setEnabled(false);
            activity.botaoVoltar.getBackground().setAlpha(125);
        }
        if (activity.webView.canGoForward()) {
            activity.botaoAvancar.setEnabled(true);
            activity.botaoAvancar.getBackground().setAlpha(255);
        } else {
            activity.botaoAvancar.setEnabled(false);
            activity.botaoAvancar.getBackground().setAlpha(125);
        }
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
        // Every link is loaded in the same WebView; returning true tells the WebView the
        // navigation was already handled here.
        view.loadUrl(request.getUrl().toString());
        return true;
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        super.onPageStarted(view, url, favicon);
        activity.barraProgresso.setVisibility(View.VISIBLE);
        activity.barraProgresso.setProgress(0);
    }
}
