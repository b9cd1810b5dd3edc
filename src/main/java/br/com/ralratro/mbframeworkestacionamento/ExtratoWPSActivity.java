/*
 * Lists the customer's completed payments, fetched by a PagamentosEfetuadosRequest and shown
 * through an IsencaoAdapter, or an empty-state message. loadExtrato runs on create and again from
 * the refresh menu item; it shows the list area, starts the request for the client code and shows
 * a cancelable progress dialog. As the request callback, the activity dismisses that dialog in
 * onSuccess or onFailure, then fills the list or shows the empty state; both return early once the
 * activity is finishing.
 */
package br.com.ralratro.mbframeworkestacionamento;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import br.com.ralratro.mbframeworkestacionamento.adapters.IsencaoAdapter;
import br.com.ralratro.mbframeworkestacionamento.conexao.ApiRequest;
import br.com.ralratro.mbframeworkestacionamento.conexao.PagamentosEfetuadosRequest;
import br.com.ralratro.mbframeworkestacionamento.conexao.RequestCallback;
import br.com.ralratro.mbframeworkestacionamento.util.EstacionamentoAnalytics;
import br.com.ralratro.mbframeworkestacionamento.util.EventBundleBuilder;
import br.com.ralratro.mbframeworkestacionamento.util.EventTracker;

import java.util.ArrayList;

public class ExtratoWPSActivity extends BaseActivity implements RequestCallback {

    public IsencaoAdapter adapter;
    /**
     * Starts empty and is replaced by the request's result after each successful load.
     */
    public ArrayList items;

    /**
     * Replaced on every loadExtrato call, so only the latest request is cancelled in onDestroy.
     */
    public PagamentosEfetuadosRequest requestTask;
    public ProgressDialog loadingDialog;

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.mb_extrato_estacionamento);
        setupToolbar(R.string.mb_actionbar_comprovantes);

        items = new ArrayList();

        int msg = R.string.mb_nao_ha_pagamento_extrato;
        TextView emptyStateText = (TextView) findViewById(R.id.lista_vazia_texto);
        // Skipped silently if the layout has no such text view.
        if (emptyStateText != null) emptyStateText.setText(msg);

        loadExtrato();
    }

    @Override
    public final boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.mb_menu_bt_atualizar, menu);
        // Adds the refresh item whose selection is handled in onOptionsItemSelected.
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public final void onDestroy() {
        // Cancels the pending request so it does not call back into a destroyed screen. The
        // loading dialog is dismissed here.
        if(loadingDialog != null && loadingDialog.isShowing()) loadingDialog.dismiss();
        if(requestTask != null){
            requestTask.cancel();
            requestTask = null;
        }
        super.onDestroy();
    }

    @Override
    public final boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == R.id.menu_bt_atualizar) {
            // The refresh is logged to both trackers before reloading.
            EventBundleBuilder eventBuilder = new EventBundleBuilder(R.string.mb_fb_cat_recibos_estacionamento, this, "recarregar_lista");
            EventTracker.trackPaymentEvent(this, eventBuilder);
            EstacionamentoAnalytics.trackSimpleEvent(this, getString(R.string.mb_ga_lista_extrato), getString(R.string.mb_ga_recarregar), null);
            loadExtrato();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public final void onResume() {
        super.onResume();
        EstacionamentoAnalytics.trackScreenView(this,
                getString(R.string.mb_ga_lista_extrato), null, null);
        EventTracker.trackScreen(this,
                getString(R.string.mb_fb_sw_recibos_pagamentos_estacionamento));
    }

    public final void loadExtrato() {
        // Puts the list area back on screen so a previous empty state does not remain visible
        // during the reload.
        showContent(R.id.extrato_wrapper_layout);

        findViewById(R.id.lista_vazia_layout).setVisibility(View.GONE);

        // Unlike the other receipt screen, this request receives the activity itself as its first
        // argument, not the application.
        requestTask = new PagamentosEfetuadosRequest(this, this, MBFrameworkEstacionamento.getInstance(this).getCodigoCliente());
        requestTask.execute();

        //Carrega dialog de progresso
        loadingDialog = new ProgressDialog(this, R.style.MBAlertDialog);
        loadingDialog.setMessage(this.getString(R.string.mb_carregando));
        loadingDialog.setIndeterminate(true);
        loadingDialog.setCancelable(true);
        // Cancelling the dialog with Back is handled by ExtratoWpsCancelListener.
        loadingDialog.setOnCancelListener(new ExtratoWpsCancelListener(this));
        loadingDialog.show();
    }

    @Override
    public final void onSuccess(ApiRequest request) {
        // Late callbacks after finish() are ignored so no views of a closing screen are touched.
        if(isFinishing()) return;

        if(loadingDialog.isShowing()) loadingDialog.dismiss();

        // The cast requires the request to leave a list in its result field.
        items = (ArrayList) request.result;

        // An empty result clears the content area and shows the no-payments message instead of an
        // empty list.
        if(items.size() == 0){
            showContent(null);
            showEmptyState(R.id.extrato_wrapper_layout);
            return;
        }

        ListView view = (ListView) findViewById(android.R.id.list);

        // Scrolling cache disabled on the list before it is filled.
        view.setScrollingCacheEnabled(false);
        view.setOnItemClickListener(new ExtratoWpsItemClickListener(this));

        // Each success builds a fresh adapter, so a refresh replaces every row rather than
        // appending.
        adapter = new IsencaoAdapter(this, items);
        view.setAdapter(adapter);
    }

    @Override
    public final void onFailure(ApiRequest request) {
        if(isFinishing()) return;

        if(loadingDialog.isShowing()) loadingDialog.dismiss();

        // A failure leaves the same empty state as a result with no payments.
        showEmptyState(R.id.extrato_wrapper_layout);
    }
}
