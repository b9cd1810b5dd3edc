/*
 * Base screen for a parking discount promotion. onCreate inflates the layout and toolbar before
 * calling the subclass's loadPromotionData, so views can be looked up there. startLoading shows a
 * non-cancelable progress dialog and runs a PageUrlFetcher on the loader's executor. onDestroy
 * dismisses that dialog if it is still showing, and onResume reports the screen view to both
 * trackers.
 */
package br.com.ralratro.mbframeworkestacionamento;

import android.app.ProgressDialog;
import android.os.Bundle;

import br.com.ralratro.mbframeworkestacionamento.util.EstacionamentoAnalytics;
import br.com.ralratro.mbframeworkestacionamento.util.EventTracker;

public abstract class PromocaoEstacionamentoActivity extends BaseActivity {
    /**
     * Subclasses may replace this dialog, so onDestroy dismisses whichever one was assigned last.
     */
    public ProgressDialog progressDialog;

    public abstract void loadPromotionData();
    public abstract String sendInvoice();
    public abstract void handleTicketCode(String code);

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.mb_promocao_estacionamento);
        setupToolbar(R.string.mb_actionbar_desconto);

        loadPromotionData();
    }

    @Override
    public void onDestroy() {
        // A dialog still showing when the activity is destroyed would leak its window, so it is
        // dismissed before super.onDestroy.
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
        super.onDestroy();
    }

    public final void startLoading() {
        AsyncTaskRunner loader = new AsyncTaskRunner(this);
        progressDialog = new ProgressDialog(this, R.style.MBAlertDialog);
        progressDialog.setMessage(getString(R.string.mb_carregando));
        progressDialog.setIndeterminate(true);
        progressDialog.setCancelable(false);
        progressDialog.show();
        loader.executor.execute(new PageUrlFetcher(loader));
    }

    @Override
    public final void onResume() {
        EstacionamentoAnalytics.trackScreenView(this, getString(R.string.mb_ga_desconto_estacionamento), null, null);
        EventTracker.trackScreen(this, getString(R.string.mb_fb_sw_desconto_estacionamento));
        super.onResume();
    }
}
