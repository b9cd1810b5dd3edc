package br.com.ralratro.mbframeworkestacionamento;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;

/**
 * The card registration page ends by sending the browser to the RedirectUrl given to the gateway
 * (conexao/TokenizationRequest): that navigation closes the page with RESULT_OK and the URL as data.
 */
public final class ExibirSiteWebViewClient extends SiteWebViewClient {
    public static final String REDIRECT_URL = "https://www.redirect.example/";

    public ExibirSiteWebViewClient(ExibirSiteNeposActivity activity) {
        super(activity);
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
        Uri url = request.getUrl();
        if (url.toString().startsWith(REDIRECT_URL)) {
            activity.setResult(Activity.RESULT_OK, new Intent().setData(url));
            activity.finish();
            return true;
        }
        return super.shouldOverrideUrlLoading(view, request);
    }
}
