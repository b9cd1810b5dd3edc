/*
 * Lists promotions for a ticket read from the "ticketLinkc" intent extra. loadPromocoes shows a
 * cancelable progress dialog and starts a PromotionsRequest with this activity as its callback.
 * onSuccess fills a ListView with a PromocaoLinkcAdapter or shows the empty state, and onFailure
 * shows either the sem_internet_layout view or the empty state with a Snackbar. The request is
 * kept in connection so onDestroy can cancel it. A RESULT_OK arriving for request code 101 is
 * forwarded to this activity's caller, and the activity then closes.
 */
package br.com.ralratro.mbframeworkestacionamento;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;

import br.com.ralratro.mbframeworkestacionamento.adapters.PromocaoLinkcAdapter;
import br.com.ralratro.mbframeworkestacionamento.conexao.ApiRequest;
import br.com.ralratro.mbframeworkestacionamento.conexao.PromotionsRequest;
import br.com.ralratro.mbframeworkestacionamento.conexao.RequestCallback;
import br.com.ralratro.mbframeworkestacionamento.modelo.ParkingPermanence;

import com.google.android.material.snackbar.Snackbar;

import java.util.ArrayList;

public class ListarPromocoesEstacionamentoLinkcActivity extends ListarPromocoesEstacionamentoActivity implements RequestCallback {

    public PromotionsRequest connection;
    public ParkingPermanence ticket;

    public PromocaoLinkcAdapter adapter;
    /**
     * Raw list that onSuccess replaces wholesale with the request result.
     */
    public ArrayList promocoes;

    @Override
    public final void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only request code 101 with RESULT_OK is forwarded; any other result leaves this screen
        // open.
        if (requestCode == 101 && resultCode == RESULT_OK) {
            setResult(RESULT_OK, data);
            finish();
        }
    }

    @Override
    public final void onBackPressed() {
        // Set before super.onBackPressed finishes the activity, so the caller receives
        // RESULT_CANCELED.
        setResult(RESULT_CANCELED);
        super.onBackPressed();
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs after the base onCreate has already called loadPromocoes, so this empty list is
        // created after the first load has started.
        promocoes = new ArrayList();
    }

    @Override
    public final void onDestroy() {
        // Cancels the pending request and drops the reference before the base class dismisses the
        // progress dialog.
        if (connection != null) {
            connection.cancel();
            connection = null;
        }

        super.onDestroy();
    }

    @Override
    public final void onFailure(ApiRequest request) {
        // Callbacks that arrive while the activity is finishing are ignored, so no view is touched
        // after it closes.
        if (isFinishing()) {
            return;
        }

        // Relies on loadPromocoes having created progressDialog; the base onCreate always calls it
        // before any request exists.
        if (progressDialog.isShowing()) {
            progressDialog.dismiss();
        }

        int errorCode = request.error.codigo;
        // Error codes -1000 and -1002 hide the list wrapper and show the sem_internet_layout view.
        // Any other code shows the empty state and the server message in a Snackbar.
        if ((errorCode == -1000) || (errorCode == -1002)) {

            Integer wrapperLayout = R.id.promocoes_estacionamento_wrapper_layout;
            if (wrapperLayout != null && wrapperLayout != 0)
                findViewById(wrapperLayout).setVisibility(View.GONE);
            findViewById(R.id.sem_internet_layout).setVisibility(View.VISIBLE);
        } else {
            showEmptyState(R.id.promocoes_estacionamento_wrapper_layout);
            // A duration of 0 is the value of Snackbar.LENGTH_LONG, the constant the WPS screen
            // names explicitly.
            Snackbar.make(findViewById(R.id.lista_promocoes_estacionamento_layout), request.error.getMensagem(), 0).show();
        }
    }

    @Override
    public final void onSuccess(ApiRequest request) {
        if (isFinishing()) {
            return;
        }

        // The result is cast to a raw ArrayList. An empty list leads to the empty state, and a
        // non-empty one to a new adapter.
        promocoes = (ArrayList) request.result;

        if (promocoes.isEmpty()) {
            showContent(null);
            showEmptyState(R.id.promocoes_estacionamento_wrapper_layout);
        } else {
            adapter = new PromocaoLinkcAdapter(this, promocoes);

            ListView list = findViewById(android.R.id.list);
            list.setAdapter(adapter);
            list.setScrollingCacheEnabled(false);
            list.setVisibility(View.VISIBLE);
            // Item clicks go to PromocaoItemClickListener, which receives this activity.
            list.setOnItemClickListener(new PromocaoItemClickListener(this));
        }

        // The dialog is dismissed in both branches, only after the view has been updated.
        if (progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    @Override
    public final void loadPromocoes() {
        // A new dialog is created on every load, including refreshes from the menu. Cancelling it
        // calls PromocoesCancelListener with this activity.
        progressDialog = new ProgressDialog(this, R.style.MBAlertDialog);
        progressDialog.setMessage(getString(R.string.mb_carregando));
        progressDialog.setIndeterminate(true);
        progressDialog.setCancelable(true);
        progressDialog.setOnCancelListener(new PromocoesCancelListener(ListarPromocoesEstacionamentoLinkcActivity.this));
        progressDialog.show();

        // Reads ticket.ticket, so it depends on readTicketExtra having found the "ticketLinkc"
        // extra.
        connection = new PromotionsRequest(this, this, ticket.ticket);
        connection.execute();
    }

    @Override
    public final void readTicketExtra() {
        Intent intent = getIntent();
        if (intent != null) {
            ticket = intent.getParcelableExtra("ticketLinkc");
        }
    }

    @Override
    public final String getTicketCode() {
        // Null when no ticket extra was read.
        return ticket != null ? ticket.ticket : null;
    }
}
