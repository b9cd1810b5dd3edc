/*
 * Main-thread continuation of a WPS payment check. It first closes the progress dialog. On a null
 * message it pays by the chosen type, and on a non-empty message it shows that message as an
 * error. Card payment uses enviarPagamentoComCodigo when the state holds a card value and
 * enviarPagamento otherwise. Pix opens a new non-cancellable progress dialog and runs a
 * PixTicketRequest with the ticket, the client code and the typed document.
 */
package br.com.ralratro.mbframeworkestacionamento;

import android.app.ProgressDialog;

import br.com.ralratro.mbframeworkestacionamento.conexao.PixTicketRequest;
import br.com.ralratro.mbframeworkestacionamento.modelo.MBMeioPagamento;

public final class PagarTicketWpsRunnable implements Runnable {
    public final PagarTicketWpsState state;
    public final String message;

    public PagarTicketWpsRunnable(PagarTicketWpsState state, String str) {
        this.state = state;
        this.message = str;
    }

    @Override
    public void run() {
        // progressDialog is dereferenced without a null check, so the activity must have created
        // it before this runs.
        if (this.state.activity.progressDialog.isShowing()) {
            this.state.activity.progressDialog.dismiss();
        }
        if (this.message == null) {
            MBMeioPagamento.MBTipoPagamento tipo = this.state.tipoPagamento;
            if (tipo == MBMeioPagamento.MBTipoPagamento.MBTipoPagamentoCartao) {
                String cartao = this.state.cartao;
                // An empty card string is treated the same as null and takes the plain
                // enviarPagamento path.
                if (cartao == null || cartao.isEmpty()) {
                    this.state.activity.enviarPagamento();
                    return;
                }
                this.state.activity.enviarPagamentoComCodigo(cartao);
            } else if (tipo == MBMeioPagamento.MBTipoPagamento.MBTipoPagamentoPix) {
                PagarTicketWPSActivity activity = this.state.activity;
                // The dialog dismissed above is replaced here by a new one that stays up while the
                // Pix request runs.
                activity.progressDialog = new ProgressDialog(activity, R.style.MBAlertDialog);
                activity.progressDialog.setMessage(activity.getString(R.string.mb_carregando));
                activity.progressDialog.setCancelable(false);
                activity.progressDialog.show();
                activity.pagamentoPixConexao = new PixTicketRequest(activity, activity, activity.ticket,
                        MBFrameworkEstacionamento.getInstance(activity).getCodigoCliente());
                activity.pagamentoPixConexao.document = activity.documentoPix.getText().toString();
                activity.pagamentoPixConexao.execute();
            }
        } else if (!this.message.isEmpty()) {
            this.state.activity.showError(this.state.activity, this.message);
        }
    }
}
