/*
 * Shows the customer's receipts from local storage instead of a network call. onCreate reads them
 * through ReceiptStorage.loadReceipts using the client code, the aggregator id and the receipt day
 * limit held by the MBFrameworkEstacionamento instance, then fills the list with a
 * HistoricoAdapter or shows the empty-state message when nothing is returned. The list is built
 * once in onCreate; onResume only reports the screen view to the analytics trackers.
 */
package br.com.ralratro.mbframeworkestacionamento;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import br.com.ralratro.mbframeworkestacionamento.adapters.HistoricoAdapter;
import br.com.ralratro.mbframeworkestacionamento.conexao.ExtratoPedidoRequest;
import br.com.ralratro.mbframeworkestacionamento.util.EstacionamentoAnalytics;
import br.com.ralratro.mbframeworkestacionamento.util.EventTracker;
import br.com.ralratro.mbframeworkestacionamento.util.ReceiptStorage;

import java.util.ArrayList;

/**
 * Activity que exibe a tela com a listagem de todos os comprovantes recebidos pelo usuario
 *
 */
public class ExtratoNeposActivity extends BaseActivity {

    public HistoricoAdapter adapter;
    public ArrayList items;

    public ExtratoPedidoRequest requestTask;
    public ProgressDialog loadingDialog;

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.mb_extrato_estacionamento);
        setupToolbar(R.string.mb_actionbar_comprovantes);

        // Placeholder, replaced by the result of loadReceipts below.
        items = new ArrayList();

        int msg = R.string.mb_nao_ha_pagamento_extrato;
        TextView emptyStateText = (TextView) findViewById(R.id.lista_vazia_texto);
        if (emptyStateText != null) emptyStateText.setText(msg);

        // The list area is shown and the empty view hidden first; they are swapped only if the
        // result turns out empty.
        showContent(R.id.extrato_wrapper_layout);

        findViewById(R.id.lista_vazia_layout).setVisibility(View.GONE);

        // All three values come from the same framework instance; the load happens synchronously
        // inside onCreate, so the list is ready before the screen first appears.
        items = ReceiptStorage.loadReceipts(this,
                MBFrameworkEstacionamento.getInstance(getApplicationContext()).getCodigoCliente(),
                MBFrameworkEstacionamento.getInstance(getApplicationContext()).getMBGaragemNepos().getAgregadorIdEstacionamento(),
                MBFrameworkEstacionamento.getInstance(getApplicationContext()).getMBGaragemNepos().getLimiteDiasComprovantes());

        // Zero stored receipts: the content area is cleared, the empty-state message shown, and
        // the list is never set up.
        if(items.size() == 0){
            showContent(null);
            showEmptyState(R.id.extrato_wrapper_layout);
            return;
        }

        ListView view = (ListView) findViewById(android.R.id.list);

        view.setScrollingCacheEnabled(false);
        // Row taps are handled by ExtratoItemClickListener.
        view.setOnItemClickListener(new ExtratoItemClickListener(this));

        // The adapter is built once with the loaded items; nothing in this activity reloads it.
        adapter = new HistoricoAdapter(this, items);
        view.setAdapter(adapter);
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
    public final void onResume() {
        super.onResume();
        EstacionamentoAnalytics.trackScreenView(this,
                getString(R.string.mb_ga_lista_extrato), null, null);
        EventTracker.trackScreen(this,
                getString(R.string.mb_fb_sw_recibos_pagamentos_estacionamento));
    }
}
