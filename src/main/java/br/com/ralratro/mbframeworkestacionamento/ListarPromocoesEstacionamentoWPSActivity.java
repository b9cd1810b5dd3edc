/*
 * Lists promotions for a ParkingTicket2 read from the "ticket" intent extra. loadPromocoes shows a
 * cancelable progress dialog and starts a WpsPromotionsRequest with the ticket number, using this
 * activity as its callback. onSuccess fills a ListView with a PromocaoAdapter or shows the empty
 * state. onFailure shows either the sem_internet_layout view or a long Snackbar. The request is
 * held in connection so onDestroy can cancel it. A RESULT_OK arriving for request code 101 is
 * passed to the caller, and the screen then closes.
 */
package br.com.ralratro.mbframeworkestacionamento;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;

import br.com.ralratro.mbframeworkestacionamento.adapters.PromocaoAdapter;
import br.com.ralratro.mbframeworkestacionamento.conexao.ApiRequest;
import br.com.ralratro.mbframeworkestacionamento.conexao.RequestCallback;
import br.com.ralratro.mbframeworkestacionamento.conexao.WpsPromotionsRequest;
import br.com.ralratro.mbframeworkestacionamento.modelo.ParkingTicket2;

import com.google.android.material.snackbar.Snackbar;

import java.util.ArrayList;

public class ListarPromocoesEstacionamentoWPSActivity extends ListarPromocoesEstacionamentoActivity implements RequestCallback {
    public ParkingTicket2 ticket;

    public WpsPromotionsRequest connection;

    public PromocaoAdapter adapter;
    /**
     * Raw list that onSuccess replaces with the request result.
     */
    public ArrayList promocoes;

	@Override
	public final void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only request code 101 with RESULT_OK is forwarded; other results keep this screen open.
		if (requestCode == 101 && resultCode == RESULT_OK){
			setResult(RESULT_OK, data);
			finish();
		}
	}

	@Override
	public final void onBackPressed() {
		// Must precede super.onBackPressed, which finishes the activity, for the caller to get
		// RESULT_CANCELED.
		setResult(RESULT_CANCELED);
		super.onBackPressed();
	}

	@Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs after the base onCreate has already started the first load through loadPromocoes.
        promocoes = new ArrayList();
    }

    @Override
    public final void onDestroy() {
        // Cancels the pending request before the base class dismisses the progress dialog.
        if(connection != null) {
            connection.cancel();
            connection = null;
        }

        super.onDestroy();
    }

    @Override
    public final void onFailure(ApiRequest request) {
        // Ignores callbacks once the activity is finishing, so views are not updated after it
        // closes.
        if (isFinishing()) {
            return;
        }

        // progressDialog exists here because the base onCreate calls loadPromocoes before any
        // request can answer.
        if (progressDialog.isShowing()) {
            progressDialog.dismiss();
        }

        int errorCode = request.error.codigo;
        // Codes -1000 and -1002 hide the list wrapper and show the sem_internet_layout view. Any
        // other code only shows the server message in a long Snackbar and leaves the list wrapper
        // as it was.
        if((errorCode == -1000) || (errorCode == -1002)) {

			Integer wrapperLayout = R.id.promocoes_estacionamento_wrapper_layout;
			if (wrapperLayout != null && wrapperLayout != 0) findViewById(wrapperLayout).setVisibility(View.GONE);

			findViewById(R.id.sem_internet_layout).setVisibility(View.VISIBLE);
        } else {
            Snackbar.make(findViewById(R.id.lista_promocoes_estacionamento_layout), request.error.getMensagem(), Snackbar.LENGTH_LONG).show();
        }
    }

    @Override
    public final void onSuccess(ApiRequest request) {
        if (isFinishing()) {
            return;
        }

        // The raw result is cast to ArrayList. Empty means the empty state, and non-empty means a
        // new PromocaoAdapter.
        promocoes = (ArrayList) request.result;

        if(promocoes.isEmpty()) {
			showContent(null);
			showEmptyState(R.id.promocoes_estacionamento_wrapper_layout);
        } else {
            adapter = new PromocaoAdapter(this, promocoes);

            ListView list = (ListView) findViewById(android.R.id.list);
            list.setAdapter(adapter);
            list.setScrollingCacheEnabled(false);
            list.setVisibility(View.VISIBLE);
            // Item clicks are handled by ListarPromocoesItemClickListener, built with this
            // activity.
            list.setOnItemClickListener(new ListarPromocoesItemClickListener(this));
        }

        // Dismissed only after the list or the empty state has been set up.
        if(progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    @Override
    public final void loadPromocoes() {
        // Recreated on each load, including menu refreshes. Cancelling it calls
        // ListarPromocoesCancelListener with this activity.
        progressDialog = new ProgressDialog(this, R.style.MBAlertDialog);
        progressDialog.setMessage(getString(R.string.mb_carregando));
        progressDialog.setIndeterminate(true);
        progressDialog.setCancelable(true);
        progressDialog.setOnCancelListener(new ListarPromocoesCancelListener(ListarPromocoesEstacionamentoWPSActivity.this));
        progressDialog.show();

        // Depends on readTicketExtra having found the "ticket" extra, since ticketNumber is read
        // directly.
        String ticketCode = ticket.ticketNumber;
        MBFrameworkEstacionamento.getInstance(this).getCodigoCliente();
        connection = new WpsPromotionsRequest(this, this, ticketCode);
        connection.execute();
    }

    @Override
    public final void readTicketExtra() {
        Intent intent = getIntent();
        if(intent != null) {
            // ticket stays null when there is no intent or no "ticket" extra.
            ticket = intent.getParcelableExtra("ticket");
        }
    }

    @Override
    public final String getTicketCode() {
        // Returns null when no ticket was read.
        return ticket != null ? ticket.ticketNumber : null;
    }
}
