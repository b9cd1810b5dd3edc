/*
 * Tracks page loads in the Pix fragment's WebView. It shows progressBar2 at 0 when a page starts,
 * then sets it to 100 and hides it when the page finishes.
 */
package br.com.ralratro.mbframeworkestacionamento;

import android.graphics.Bitmap;
import android.view.View;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

public final class WebViewLoadingClient extends WebViewClient {
    public final PagarTicketPixNeposFragment owner;

    public WebViewLoadingClient(PagarTicketPixNeposFragment fragment) {
        owner = fragment;
    }

    @Override
    public final void onPageStarted(WebView webView, String url, Bitmap favicon) {
        super.onPageStarted(webView, url, favicon);
        owner.progressBar2.setVisibility(View.VISIBLE);
        owner.progressBar2.setProgress(0);
    }

    @Override
    public final void onPageFinished(WebView webView, String url) {
        super.onPageFinished(webView, url);
        owner.progressBar2.setProgress(100);
        owner.progressBar2.setVisibility(View.GONE);
    }

    @Override
    public final boolean shouldOverrideUrlLoading(WebView webview, WebResourceRequest request) {
        // Loads every link in this same WebView. Returning true cancels the original navigation,
        // so the only load is the one started here.
        webview.loadUrl(request.getUrl().toString());
        return true;
    }
}
