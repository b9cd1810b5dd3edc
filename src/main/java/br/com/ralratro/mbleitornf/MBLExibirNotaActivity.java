/*
 * Shows the web page for a note's URL in a WebView and lets the user either send the rendered page
 * or switch to another URL. The note metadata from the launching intent holds the URLs and the
 * current index. Loading, titles, post-load scripts and uploads all read the current entry.
 * Confirming captures the page HTML with JavaScript and posts it through MBLConexaoProcessarNF,
 * and this activity, as the connection listener, receives the outcome. Results reach the host app
 * through the listener held by the MBLeitorNF singleton, after which the activity finishes with
 * RESULT_OK.
 */
package br.com.ralratro.mbleitornf;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.SslErrorHandler;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ProgressBar;

import br.com.ralratro.mbleitornf.componentes.MBLCustomLoadingDialog;
import br.com.ralratro.mbleitornf.componentes.MBLUrlAlternativaDialog;
import br.com.ralratro.mbleitornf.conexao.MBLConexao;
import br.com.ralratro.mbleitornf.conexao.MBLConexaoListener;
import br.com.ralratro.mbleitornf.conexao.MBLConexaoProcessarNF;
import br.com.ralratro.mbleitornf.modelo.MBLMetadadosNota;
import br.com.ralratro.mbleitornf.utils.MBLStringUtils;

public class MBLExibirNotaActivity extends MBLBaseActivity implements MBLConexaoListener {

  /**
   * Blocking progress dialog, created fresh on each capture and dismissed when the upload ends,
   * fails, or the activity is destroyed.
   */
  private MBLCustomLoadingDialog carregando;

  public static final String METADADOS_NOTA = "metadados_nota";

  public WebView webView;

  public ProgressBar progressBar;

  public Button botaoEnviarHtml;

  public Button botaoMudarEnvio;

  /**
   * Markup of the last captured page, set in the JavaScript callback and read when the upload
   * request is built.
   */
  public String html;

  private MBLConexaoProcessarNF conexaoProcessarNF;

  private MBLUrlAlternativaDialog alternativaDialog;

  private MBLMetadadosNota metadadosNota;

  /**
   * The script returns the inner HTML of the first iframe's body when that body has non-blank
   * text, otherwise the main document body. A missing, blank or inaccessible iframe yields
   * undefined through optional chaining, the comparison with 0 is false, and the main body is
   * used. The dialog cannot be cancelled, so the user waits until the upload reports back.
   */
  private void capturarHTML() {
    carregando = new MBLCustomLoadingDialog(this);
    carregando.setCancelable(false);
    carregando.show();
    webView.evaluateJavascript(
        "(function() {"
            + "let documentBody = document.body; "
            + "if (document.querySelector(\"iframe\")?.contentDocument?.body?.textContent?.trim()?.length\n"
            + " > 0) { "
            + "documentBody = document.querySelector(\"iframe\").contentDocument.body; "
            + "}; return (documentBody.innerHTML);"
            + "} "
            + ") ()",
        new ValueCallback<String>() {
          @Override
          public void onReceiveValue(String html) {
            // evaluateJavascript hands back the result JSON-encoded, as a quoted and escaped
            // string, so it is decoded before the upload starts.
            MBLExibirNotaActivity.this.html = MBLStringUtils.parseJsonToString(html);
            iniciarConexaoEnviarHTML();
          }
        });
  }

  private void carregarNovaPagina(String url) {
    configurarTitulo();
    webView.loadUrl(url);
  }

  /**
   * Index 0 is the primary URL and gets the confirmation title; any other index is formatted into
   * the alternatives title, so index 2 supplies "2".
   */
  private void configurarTitulo() {
    if (metadadosNota.getIndexUrlAtual() == 0) {
      configurarToolbar(getString(R.string.mbl_titulo_confirmacao));
    } else {
      configurarToolbar(
          getString(
              R.string.mbl_titulo_alternativas, String.valueOf(metadadosNota.getIndexUrlAtual())));
    }
  }

  /**
   * Must run after metadadosNota is set, because it ends by loading the current URL. Wide viewport
   * with overview mode fits desktop-width pages to the screen; pinch zoom stays available while
   * the on-screen zoom buttons are hidden.
   */
  @SuppressLint("SetJavaScriptEnabled")
  private void configurarWebView() {

    // Ativar JavaScript
    webView.getSettings().setJavaScriptEnabled(true);

    // Suportar zoom
    webView.getSettings().setSupportZoom(true);
    webView.getSettings().setBuiltInZoomControls(true);
    webView.getSettings().setDisplayZoomControls(false);
    webView.getSettings().setLoadWithOverviewMode(true);
    webView.getSettings().setUseWideViewPort(true);
    webView.getSettings().setDomStorageEnabled(true);

    // Adiciona um WebViewClient
    webView.setWebViewClient(
        new WebViewClient() {
          @Override
          public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);

            // Página terminou de carregar
            progressBar.setProgress(100);
            progressBar.setVisibility(View.GONE);

            // Runs after every finished load, including links followed inside the page, whenever
            // the current URL entry carries a non-empty script.
            if (metadadosNota.getUrlAtual().getPostScript() != null
                && !metadadosNota.getUrlAtual().getPostScript().isEmpty()) {
              executarJavascript(metadadosNota.getUrlAtual().getPostScript());
            }
          }

          @Override
          public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);

            // Página começou a carregar
            progressBar.setVisibility(View.VISIBLE);
            progressBar.setProgress(0);
          }

          @Override
          public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
            // Verifica se o domínio da URL termina com ".gov.br"
            Uri uri = Uri.parse(metadadosNota.getUrlAtual().getUrl());
            String host = uri.getHost();
            if (host != null && host.endsWith(".gov.br")) {
              handler.cancel();
            } else {
              super.onReceivedSslError(view, handler, error);
            }
          }

          // Keeps every followed link inside this WebView instead of handing it to an external
          // browser.
          @Override
          public boolean shouldOverrideUrlLoading(WebView view, String url) {

            // Configura a URL na webview
            view.loadUrl(url);

            // Retorne true: a URL já foi carregada acima
            return true;
          }
        });

    webView.setWebChromeClient(
        new WebChromeClient() {
          @Override
          public void onProgressChanged(WebView view, int newProgress) {
            super.onProgressChanged(view, newProgress);
            progressBar.setProgress(newProgress);
          }

          @Override
          public void onReceivedTitle(WebView view, String title) {
          }
        });

    carregarNovaPagina(metadadosNota.getUrlAtual().getUrl());
  }

  private void executarJavascript(String postScript) {
    webView.evaluateJavascript(postScript, null);
  }

  /**
   * A new dialog is built on each call, showing the total number of alternatives and the current
   * attempt.
   */
  private void exibirAlertaAlternativa() {
    alternativaDialog = new MBLUrlAlternativaDialog(this);
    alternativaDialog.setCancelable(false);
    alternativaDialog.setAlternativasTotais(metadadosNota.getAlternativasTotais());
    alternativaDialog.setAlternativaAtual(metadadosNota.getTentativaAtual());
    alternativaDialog.setBotaoDesistirOnClickListener(
        new View.OnClickListener() {
          @Override
          public void onClick(View v) {
            // Giving up reports AcaoWebviewEnvioOutraForma to the host app when a listener is set,
            // then closes the screen.
            if (MBLeitorNF.getInstance(MBLExibirNotaActivity.this).getMBLeitorNFListener()
                != null) {
              MBLeitorNF.getInstance(MBLExibirNotaActivity.this)
                  .getMBLeitorNFListener()
                  .cancelouLeituraComAcao(MBLeitorNF.TipoAcao.AcaoWebviewEnvioOutraForma);
            }
            setResult(RESULT_OK);
            finish();
          }
        });

    alternativaDialog.setBotaoVoltarOnClickListener(
        new View.OnClickListener() {
          @Override
          public void onClick(View v) {
            alternativaDialog.dismiss();
          }
        });

    alternativaDialog.setBotaoAlternativaOnClickListener(
        new View.OnClickListener() {
          @Override
          public void onClick(View v) {
            // Moves metadadosNota to the next URL and loads it, which also refreshes the toolbar
            // title for the new index.
            metadadosNota.proximoIndex();
            carregarNovaPagina(metadadosNota.getUrlAtual().getUrl());
            alternativaDialog.dismiss();
          }
        });

    alternativaDialog.show();
  }

  /**
   * Sends the main URL, the URL actually shown and the captured HTML under the stored key; the
   * outcome arrives in conexaoRetornouComErro or conexaoRetornouComSucesso.
   */
  private void iniciarConexaoEnviarHTML() {
    String apiKey = MBLeitorNF.getInstance(this).getApiKey();

    // A null key means iniciarLeitor received a null or empty one; in that case no request is
    // made, the dialog is closed and a generic error is shown.
    if (apiKey != null) {
      conexaoProcessarNF =
          new MBLConexaoProcessarNF(
              this,
              this,
              metadadosNota.getUrlPrincipal(),
              metadadosNota.getUrlAtual().getUrl(),
              html,
              MBLeitorNF.getInstance(this).getApiKey());
      conexaoProcessarNF.iniciar();
    } else {
      if (carregando != null && carregando.isShowing()) {
        carregando.dismiss();
      }
      exibirMensagem(
          this, R.string.mbl_titulo_atencao, getString(R.string.mbl_erro_conexao_inesperado));
    }
  }

  @Override
  public void conexaoRetornouComErro(MBLConexao conexao) {
    if (carregando != null && carregando.isShowing()) {
      carregando.dismiss();
    }
    if (conexao instanceof MBLConexaoProcessarNF) {
      String mensagemErroMBLProtocoloACS = getString(R.string.mbl_erro_conexao_inesperado);

      // Status -400 with a non-empty message shows the server's text; any other failure, such as
      // -500 or -400 with an empty message, falls through to the generic error text.
      if (conexao.getErro().getStatus() == -400
          && !conexao.getErro().getMensagem().equalsIgnoreCase("")) {
        mensagemErroMBLProtocoloACS = conexao.getErro().getMensagem();
        exibirMensagem(this, R.string.mbl_titulo_atencao, mensagemErroMBLProtocoloACS);
        return;
      }

      exibirMensagem(this, R.string.mbl_titulo_atencao, mensagemErroMBLProtocoloACS);
    }
  }

  @Override
  public void conexaoRetornouComSucesso(MBLConexao conexao) {
    if (carregando != null && carregando.isShowing()) {
      carregando.dismiss();
    }
    // The listener receives the main URL, not the alternative that was shown, and the activity
    // then finishes with RESULT_OK.
    if (conexao instanceof MBLConexaoProcessarNF) {
      if (MBLeitorNF.getInstance(this).getMBLeitorNFListener() != null) {
        MBLeitorNF.getInstance(this)
            .getMBLeitorNFListener()
            .completouLeituraComQrCode(metadadosNota.getUrlPrincipal());
      }
      setResult(RESULT_OK);
      finish();
    }
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {

    super.onCreate(savedInstanceState);

    setContentView(R.layout.mbl_webview_nota);
    configurarToolbar(null);

    webView = findViewById(R.id.webview_nota);
    progressBar = findViewById(R.id.webview_progress_bar);
    progressBar.setMax(100);

    botaoEnviarHtml = findViewById(R.id.botao_confirmar_nota);
    botaoEnviarHtml.setOnClickListener(
        new View.OnClickListener() {
          @Override
          public void onClick(View v) {
            capturarHTML();
          }
        });

    botaoMudarEnvio = findViewById(R.id.botao_mudar_envio);
    botaoMudarEnvio.setOnClickListener(
        new View.OnClickListener() {
          @Override
          public void onClick(View v) {
            exibirAlertaAlternativa();
          }
        });

    // The web view is only configured and loaded when an intent is present.
    if (getIntent() != null) {
      metadadosNota = getIntent().getParcelableExtra(METADADOS_NOTA);
      configurarWebView();
    }
  }

  @Override
  public void onDestroy() {
    super.onDestroy();
    // Cancels any request still running and closes open dialogs so none outlive the destroyed
    // window.
    if (conexaoProcessarNF != null) {
      conexaoProcessarNF.cancelar();
      conexaoProcessarNF = null;
    }
    if (carregando != null && carregando.isShowing()) {
      carregando.dismiss();
    }
    if (alternativaDialog != null && alternativaDialog.isShowing()) {
      alternativaDialog.dismiss();
    }
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    getMenuInflater().inflate(R.menu.mbl_menu_bt_atualizar, menu);
    return super.onCreateOptionsMenu(menu);
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    if (item.getItemId() == R.id.menu_bt_atualizar) {
      // Reloads the current entry's URL, discarding any links followed since it was opened.
      webView.loadUrl(metadadosNota.getUrlAtual().getUrl());
      return true;
    }
    return super.onOptionsItemSelected(item);
  }

  @Override
  public void onPause() {
    webView.onPause();
    super.onPause();
  }

  @Override
  public void onRestoreInstanceState(Bundle savedInstanceState) {
    super.onRestoreInstanceState(savedInstanceState);
    // Android calls this after onCreate, so the page has already loaded from intent data; the
    // restored metadata then drives later title, alternative and upload steps.
    if (savedInstanceState.getParcelable(METADADOS_NOTA) != null) {
      metadadosNota = savedInstanceState.getParcelable(METADADOS_NOTA);
    }
  }

  @Override
  public void onResume() {
    webView.onResume();
    super.onResume();
  }

  @Override
  public void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    // Stores the metadata so a recreated activity can pick it up again in onRestoreInstanceState.
    outState.putParcelable(METADADOS_NOTA, metadadosNota);
  }
}
