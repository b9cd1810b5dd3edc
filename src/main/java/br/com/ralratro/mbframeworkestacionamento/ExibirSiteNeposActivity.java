/*
 * Hosts a web page inside the parent site screen, with the parent's button bar hidden and an
 * ExibirSiteWebViewClient attached. Each time the screen comes to the foreground it starts two
 * timers, a HideSnackbarTimer and an ExibirSiteTimer, and onPause and onDestroy cancel them. While
 * cardRegistrationPending is true, both Up navigation and Back open a non-cancelable confirmation
 * dialog instead of leaving the screen.
 */
package br.com.ralratro.mbframeworkestacionamento;

import android.os.Bundle;
import android.view.View;
import android.widget.RelativeLayout;

import androidx.appcompat.app.AlertDialog;

import br.com.ralratro.mbframeworkestacionamento.util.EstacionamentoAnalytics;
import br.com.ralratro.mbframeworkestacionamento.util.EventTracker;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;

public class ExibirSiteNeposActivity extends ExibirSiteActivity {

    public static final int DEFAULT_CODE = 0;

    /**
     * Null until the first onResume, then reused for the life of the activity; that is why onPause
     * and onDestroy check for null before cancelling.
     */
    public HideSnackbarTimer countdownTimer;
    public ExibirSiteTimer pollTimer;
    /**
     * Read by onBackPressed and onSupportNavigateUp; while true, leaving the screen requires
     * confirming the dialog.
     */
    public boolean cardRegistrationPending;
    /**
     * Holds the most recently shown confirmation dialog so onDestroy can dismiss it if it is still
     * on screen.
     */
    public AlertDialog cancelDialog;

    @Override
    public final void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        RelativeLayout layoutBotoes = (RelativeLayout) findViewById(R.id.webview_botoes);
        // The parent layout's button bar is not used on this screen.
        layoutBotoes.setVisibility(View.GONE);

        // Replaces whatever client the parent's onCreate installed, so page events go to this
        // activity's client.
        webView.setWebViewClient(new ExibirSiteWebViewClient(this));
    }

    @Override
    public final void onPause() {
        // Stopping both timers here keeps them from firing while the screen is in the background;
        // onResume starts them again.
        if(countdownTimer != null) countdownTimer.cancel();
        if(pollTimer != null) pollTimer.cancel();
        super.onPause();
    }

    @Override
    public final void onDestroy() {
        // Dismissing a visible dialog before the activity is destroyed avoids leaking its window.
        if(cancelDialog != null && cancelDialog.isShowing()) cancelDialog.dismiss();
        if(countdownTimer != null) countdownTimer.cancel();
        if(pollTimer != null) pollTimer.cancel();
        super.onDestroy();
    }

    @Override
    public final void onResume() {
        super.onResume();
        EstacionamentoAnalytics.trackScreenView(this, getString(R.string.mb_ga_gravar_cartao), null, null);
        EventTracker.trackScreen(this, getString(R.string.mb_fb_sw_gravar_cartao));
        // An existing timer is cancelled and started again, so each resume restarts its countdown
        // from the beginning instead of running a second instance alongside it.
        if(countdownTimer == null) {
            countdownTimer = new HideSnackbarTimer(this);
        } else countdownTimer.cancel();
        countdownTimer.start();
        if(pollTimer == null) {
            pollTimer = new ExibirSiteTimer(this);
        } else pollTimer.cancel();
        pollTimer.start();
    }

    @Override
    public final boolean onSupportNavigateUp() {
        if(cardRegistrationPending) {
            // setCancelable(false) means only the Yes and No buttons close this dialog; the answer
            // is handled by the button listeners.
            cancelDialog = new MaterialAlertDialogBuilder(ExibirSiteNeposActivity.this)
                    .setTitle(R.string.mb_titulo_atencao)
                    .setMessage(R.string.mb_mensagem_cancelar_cadastro_cartao)
                    .setCancelable(false)
                    .setPositiveButton(R.string.mb_sim, new FecharSiteNeposListener(this))
                    .setNegativeButton(R.string.mb_nao, new DialogNoOpListener())
                    .setOnCancelListener(new ExibirSiteCancelListener(this))
                    .create();
            cancelDialog.show();
            // Returning false keeps the activity open while the dialog waits for an answer.
            return false;
        }

        // With no pending registration, Up simply closes the screen.
        finish();
        return true;
    }

    @Override
    public final void onBackPressed() {
        if(cardRegistrationPending) {
            cancelDialog = new MaterialAlertDialogBuilder(ExibirSiteNeposActivity.this)
                    .setTitle(R.string.mb_titulo_atencao)
                    .setMessage(R.string.mb_mensagem_cancelar_cadastro_cartao)
                    .setCancelable(false)
                    .setPositiveButton(R.string.mb_sim, new FecharSiteNeposListener(this))
                    .setNegativeButton(R.string.mb_nao, new DialogNoOpListener())
                    .setOnCancelListener(new ExibirSiteCancelListener(this))
                    .create();
            cancelDialog.show();
            return;
        }

        super.onBackPressed();
    }
}
