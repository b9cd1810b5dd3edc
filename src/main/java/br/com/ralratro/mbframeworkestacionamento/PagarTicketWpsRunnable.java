package br.com.ralratro.mbframeworkestacionamento;

import android.app.ProgressDialog;

import br.com.ralratro.mbframeworkestacionamento.conexao.PixTicketRequest;
import br.com.ralratro.mbframeworkestacionamento.modelo.MBMeioPagamento;

/**
 * Final step of a WPS payment. A null message means go ahead with the chosen payment type. An
 * empty message stops without showing anything. Any other text is shown as an error.
 */
public final class PagarTicketWpsRunnable implements Runnable {
    public final PagarTicketWpsState state;
    public final String message;

    public PagarTicketWpsRunnable(PagarTicketWpsState state, String str) {
        this.state = state;
        this.message = str;
    }

    @Override
    public void run() {
        // The progress dialog is closed first on every path. The Pix branch then replaces it with
        // a new one.
        if (this.state.activity.progressDialog.isShowing()) {
            this.state.activity.progressDialog.dismiss();
        }
        String mensagem = this.message;
        if (mensagem == null) {
            PagarTicketWpsState state2 = this.state;
            MBMeioPagamento.MBTipoPagamento tipo = state2.tipoPagamento;
            MBMeioPagamento.MBTipoPagamento tipoCartao = MBMeioPagamento.MBTipoPagamento.MBTipoPagamentoCartao;
            if (tipo == tipoCartao) {
                String cartao = state2.cartao;
                // If the card payment has no stored card code, it uses the plain send. Otherwise
                // the stored code goes with it.
                if (cartao == null || cartao.isEmpty()) {
                    PagarTicketWPSActivity activity = this.state.activity;
                    int i = PagarTicketWPSActivity.NENHUM_CODIGO;
                    activity.enviarPagamento();
                    return;
                }
                PagarTicketWPSActivity activity2 = this.state.activity;
                String codigo = this.state.cartao;
                int i3 = PagarTicketWPSActivity.NENHUM_CODIGO;
                activity2.enviarPagamentoComCodigo(codigo);
            } else if (tipo == MBMeioPagamento.MBTipoPagamento.MBTipoPagamentoPix) {
                PagarTicketWPSActivity activity3 = state2.activity;
                int i4 = PagarTicketWPSActivity.NENHUM_CODIGO;
                // Pix opens a new dialog that cannot be cancelled. It is stored on the activity so
                // the request flow can reach it.
                activity3.progressDialog = new ProgressDialog(activity3, R.style.MBAlertDialog);
                activity3.progressDialog.setMessage(activity3.getString(R.string.mb_carregando));
                activity3.progressDialog.setCancelable(false);
                activity3.progressDialog.show();
                activity3.pagamentoPixConexao = new PixTicketRequest(activity3, activity3, activity3.ticket,
                        MBFrameworkEstacionamento.getInstance(activity3).getCodigoCliente());
                activity3.pagamentoPixConexao.document = activity3.documentoPix.getText().toString();
                activity3.pagamentoPixConexao.execute();
            }
        } else if (!mensagem.isEmpty()) {
            this.state.activity.showError(this.state.activity, mensagem);
        }
    }
}
