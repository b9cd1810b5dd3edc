/*
 * Base screen for listing parking discounts. onCreate sets the layout and toolbar, has the
 * subclass read its ticket from the intent, hides the empty-list view and then asks the subclass
 * to load the promotions. The refresh menu item repeats the same hide-and-load steps after logging
 * analytics events, and each resume logs a screen view. progressDialog is shared with subclasses,
 * which create it while loading, and onDestroy dismisses it if it is still showing.
 */
package br.com.ralratro.mbframeworkestacionamento;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import br.com.ralratro.mbframeworkestacionamento.util.EstacionamentoAnalytics;
import br.com.ralratro.mbframeworkestacionamento.util.EventBundleBuilder;
import br.com.ralratro.mbframeworkestacionamento.util.EventTracker;

public abstract class ListarPromocoesEstacionamentoActivity extends BaseActivity {

    /**
     * Null until a subclass creates it in loadPromocoes; kept here so onDestroy can dismiss it.
     */
    public ProgressDialog progressDialog;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.mb_lista_promocoes_estacionamento);

        setupToolbar(R.string.mb_actionbar_descontos);

        // Must run before loadPromocoes, because both subclasses build their request from the
        // ticket this call reads.
        readTicketExtra();

        int emptyMessage = R.string.mb_nao_ha_descontos;
        TextView listaVaziaTexto = findViewById(R.id.lista_vazia_texto);
        // The empty-list text view is optional in the layout; when it is absent the message is
        // simply not set.
        if (listaVaziaTexto != null) {
            listaVaziaTexto.setText(emptyMessage);
        }

        showContent(R.id.promocoes_estacionamento_wrapper_layout);
        // The empty-list layout starts hidden, so only the list wrapper is visible while the first
        // load runs.
        findViewById(R.id.lista_vazia_layout).setVisibility(View.GONE);

        loadPromocoes();
    }

    public abstract void readTicketExtra();

    public abstract void loadPromocoes();

    //======================================================================================================
    //
    //
    // MENU
    //
    //
    //======================================================================================================

    @Override
    final public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.mb_menu_bt_atualizar, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    /*
     * MENU:selected
     */
    @Override
    final public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.menu_bt_atualizar) {
            EventTracker.trackPaymentEvent(this, new EventBundleBuilder(R.string.mb_fb_cat_desconto_estacionamento, this, "recarregar_lista"));

            // getTicketCode() + "" turns a null ticket code into the text "null" instead of
            // failing, so the event is still sent when no ticket was read.
            EstacionamentoAnalytics.trackEventWithDetails(this, getString(R.string.mb_ga_promocoes), getString(R.string.mb_ga_recarregar), null, getTicketCode() + "", "", MBFrameworkEstacionamento.getInstance(this).getPlaca(), null);

            // Resets the view the same way onCreate does, so an empty or no-internet state from
            // the previous load is hidden before reloading.
            showContent(R.id.promocoes_estacionamento_wrapper_layout);
            findViewById(R.id.lista_vazia_layout).setVisibility(View.GONE);

            loadPromocoes();

            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    final public void onResume() {
        EstacionamentoAnalytics.trackScreenView(this, getString(R.string.mb_ga_descontos_estacionamento), null, null);

        EventTracker.trackScreen(this, getString(R.string.mb_fb_sw_descontos_estacionamento));

        super.onResume();
    }

    public abstract String getTicketCode();

}
