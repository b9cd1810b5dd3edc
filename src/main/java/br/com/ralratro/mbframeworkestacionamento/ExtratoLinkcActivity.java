/*
 * Lists the customer's parking payment receipts, fetched by a PermanenciaPagamentosRequest, or
 * shows an empty-state message. loadExtrato runs on create and from the refresh menu item: it
 * shows the list area, hides the empty view, starts the request for the client code, and shows a
 * cancelable progress dialog. The activity is the request callback; onSuccess and onFailure
 * dismiss the dialog and either fill the list or show the empty state. onDestroy cancels the
 * request and dismisses the dialog.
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

import br.com.ralratro.mbframeworkestacionamento.adapters.ExtratoAdapter;
import br.com.ralratro.mbframeworkestacionamento.conexao.ApiRequest;
import br.com.ralratro.mbframeworkestacionamento.conexao.PermanenciaPagamentosRequest;
import br.com.ralratro.mbframeworkestacionamento.conexao.RequestCallback;
import br.com.ralratro.mbframeworkestacionamento.util.EstacionamentoAnalytics;
import br.com.ralratro.mbframeworkestacionamento.util.EventBundleBuilder;
import br.com.ralratro.mbframeworkestacionamento.util.EventTracker;

import java.util.ArrayList;

public class ExtratoLinkcActivity extends BaseActivity implements RequestCallback {

    public ExtratoAdapter adapter;
    /**
     * Starts empty in onCreate and is replaced by the request's result on each successful load.
     */
    public ArrayList items;

    /**
     * Overwritten by every loadExtrato call, so onDestroy cancels only the most recent request.
     */
    public PermanenciaPagamentosRequest requestTask;
    public ProgressDialog loadingDialog;

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.mb_extrato_estacionamento);
        setupToolbar(R.string.mb_actionbar_comprovantes);

        items = new ArrayList();

        int msg = R.string.mb_nao_ha_pagamento_extrato;
        TextView emptyStateText = (TextView) findViewById(R.id.lista_vazia_texto);
        // The null check lets onCreate continue if the layout has no such text view.
        if (emptyStateText != null) emptyStateText.setText(msg);

        loadExtrato();
    }

    @Override
    public final boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.mb_menu_bt_atualizar, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public final void onDestroy() {
        if(requestTask != null){
            requestTask.cancel();
            requestTask = null;
        }
        if (loadingDialog != null && loadingDialog.isShowing()) {
            loadingDialog.dismiss();
        }
        super.onDestroy();
    }

    @Override
    public final boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == R.id.menu_bt_atualizar) {
            // A refresh is recorded with both trackers before the list is reloaded.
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
        // Resets the screen to the list view so an empty state left by an earlier load disappears
        // while the new one runs.
        showContent(R.id.extrato_wrapper_layout);

        findViewById(R.id.lista_vazia_layout).setVisibility(View.GONE);

        requestTask = new PermanenciaPagamentosRequest(getApplication(), this, MBFrameworkEstacionamento.getInstance(this).getCodigoCliente());
        // The request is started with the client code from the framework instance; its outcome
        // arrives in onSuccess or onFailure.
        requestTask.execute();

        //Carrega dialog de progresso
        loadingDialog = new ProgressDialog(this, R.style.MBAlertDialog);
        loadingDialog.setMessage(this.getString(R.string.mb_carregando));
        loadingDialog.setIndeterminate(true);
        // Back can dismiss the dialog; its cancel is handled by ExtratoLinkcCancelListener.
        loadingDialog.setCancelable(true);
        loadingDialog.setOnCancelListener(new ExtratoLinkcCancelListener(this));
        loadingDialog.show();
    }

    @Override
    public final void onSuccess(ApiRequest request) {
        // A callback that arrives after the activity started finishing skips all view work.
        if(isFinishing()) return;

        if (loadingDialog.isShowing()) loadingDialog.dismiss();

        // The request's result is cast to ArrayList, so the request must store a list there.
        items = (ArrayList) request.result;

        // With no receipts, the content area is cleared and the empty-state message shown instead
        // of an empty list.
        if(items.size() == 0){
            showContent(null);
            showEmptyState(R.id.extrato_wrapper_layout);
            return;
        }

        ListView view = (ListView) findViewById(android.R.id.list);

        // Scrolling cache disabled on the list before it is filled.
        view.setScrollingCacheEnabled(false);
        view.setOnItemClickListener(new ExtratoLinkcItemClickListener(this));

        // A new adapter on every success means a refresh fully replaces the displayed rows.
        adapter = new ExtratoAdapter(this, items);
        view.setAdapter(adapter);
    }

    @Override
    public final void onFailure(ApiRequest request) {
        if(isFinishing()) return;

        if(loadingDialog.isShowing()) loadingDialog.dismiss();

        // A failed request shows the same empty state as an empty result.
        showEmptyState(R.id.extrato_wrapper_layout);
    }
}
