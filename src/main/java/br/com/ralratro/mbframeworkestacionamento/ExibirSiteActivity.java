package br.com.ralratro.mbframeworkestacionamento;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageButton;
import android.widget.ProgressBar;

import androidx.appcompat.widget.Toolbar;

public class ExibirSiteActivity extends BaseActivity {

	public WebView webView;
	public ProgressBar barraProgresso;
	public ImageButton botaoVoltar;
	public ImageButton botaoAvancar;
	
	public String url;
	
	@SuppressLint("SetJavaScriptEnabled")
	@Override
	public void onCreate(Bundle instanciaSalva) {
		super.onCreate(instanciaSalva);
		
		setContentView(R.layout.mb_webview_simples);

		webView = findViewById(R.id.webview_exibicao);
		barraProgresso = findViewById(R.id.webview_progress_nota);
		// 100 matches the 0 to 100 range that WebView reports page-load progress in.
		barraProgresso.setMax(100);
		
		botaoVoltar = findViewById(R.id.bt_voltar);
		botaoVoltar.setEnabled(false);
		// An alpha of 125 out of 255 shows the button at about half opacity while it is disabled.
		botaoVoltar.getBackground().setAlpha(125);

		botaoAvancar = findViewById(R.id.bt_avancar);
		botaoAvancar.setEnabled(false);
		botaoAvancar.getBackground().setAlpha(125);

		ImageButton botaoAtualizar = findViewById(R.id.bt_atualizar);
		
		final Intent intent = getIntent();
		if (intent != null) {
			url = intent.getStringExtra("url");

            // A URL that already has the viewer prefix is skipped so it is not wrapped twice.
            if (!url.toLowerCase().startsWith("http://docs.google.com/gview?embedded=true&url=")) {
                String urlMinuscula = url.toLowerCase();
                int indicePonto = urlMinuscula.lastIndexOf('.');
                String extensao = indicePonto > 0 ? urlMinuscula.substring(indicePonto + 1) : "";

                if (extensao.equals("pdf")) {
                    url = "http://docs.google.com/gview?embedded=true&url="+url;
                }
            }

			// This check runs after the PDF check, so a "www" link ending in .pdf has already been
			// wrapped and no longer starts with "www".
			if (url.toLowerCase().startsWith("www")) {
				url = "http://" + url;
			}

            String titulo = intent.getStringExtra("titulo");
            // A given title is set on the toolbar directly with an up button. Otherwise the base
            // class's setupToolbar is used with a default title.
            if (titulo != null) {
                Toolbar toolbar = findViewById(R.id.toolbar);
                if (toolbar != null) {
                    toolbar.setTitle(titulo);
                    setSupportActionBar(toolbar);
                    getSupportActionBar().setDisplayHomeAsUpEnabled(true);
                } else {
                    Log.e("BaseActivity", "N\u00e3o foi possivel configurar a toolbar, pois ela est\u00e1 null");
                }
            } else {
                setupToolbar(R.string.mb_actionbar_navegador);
            }
			
			webView.getSettings().setJavaScriptEnabled(true);
			webView.getSettings().setSupportZoom(true);
			webView.getSettings().setBuiltInZoomControls(true);
			// Built-in zoom stays on for pinch gestures, while the on-screen zoom buttons are
			// hidden.
			webView.getSettings().setDisplayZoomControls(false);
			webView.getSettings().setLoadWithOverviewMode(true);
			// With a wide viewport and overview mode, pages load zoomed out to fit the screen
			// width.
			webView.getSettings().setUseWideViewPort(true);
			webView.getSettings().setDomStorageEnabled(true);
			
			webView.setWebViewClient(new SiteWebViewClient(this));
			webView.setWebChromeClient(new ProgressChromeClient(this));
			
			webView.loadUrl(url);
		}
	}
	
	@Override
	public void onResume() {
	    super.onResume();
	    // The WebView is paused and resumed along with the activity, so it does not keep working
	    // while hidden.
	    webView.onResume();
	}
	
	@Override
	public void onPause() {
	    webView.onPause();
	    super.onPause();
	}

	/**
	 * atualizarPagina, voltarPagina and proximaPagina take a View so they can serve as click
	 * handlers for the toolbar buttons.
	 */
	public void atualizarPagina(View view) {
		webView.reload();
	}

	public void voltarPagina(View view) {
		webView.goBack();
	}

	public void proximaPagina(View view) {
		webView.goForward();
	}
}
