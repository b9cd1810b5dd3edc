/*
 * Relays each progress callback from the WebView it is set on to ExibirSiteActivity's
 * barraProgresso. The value is not scaled, so the bar shows it against its own max.
 */
package br.com.ralratro.mbframeworkestacionamento;

import android.webkit.WebChromeClient;
import android.webkit.WebView;

/**
 * Moves the page's progress bar (0 to 100) while it loads.
 */
public final class ProgressChromeClient extends WebChromeClient {
    public final ExibirSiteActivity activity;

    public ProgressChromeClient(ExibirSiteActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onProgressChanged(WebView view, int newProgress) {
        activity.barraProgresso.setProgress(newProgress);
    }
}
