package br.com.ralratro.mbframeworkestacionamento;

import android.app.Dialog;

import br.com.ralratro.mbframeworkestacionamento.conexao.OrderRequest;
import br.com.ralratro.mbframeworkestacionamento.conexao.ParkingRequest;
import br.com.ralratro.mbframeworkestacionamento.modelo.MBMeioPagamento;
import br.com.ralratro.mbframeworkestacionamento.modelo.ParkingSession;

/**
 * Same message rule as the WPS variant: null pays by type, empty does nothing, any other text is
 * shown as an error.
 */
public final class PagarTicketNeposRunnable implements Runnable {
    public final PagarTicketNeposState state;
    public final String message;

    public PagarTicketNeposRunnable(PagarTicketNeposState pagarTicketNeposState, String str) {
        this.state = pagarTicketNeposState;
        this.message = str;
    }

    @Override
    public void run() {
        // Unlike the WPS variant, the progress dialog is closed only on the error path. The card
        // and Pix branches leave it as it is.
        String mensagem = this.message;
        if (mensagem == null) {
            PagarTicketNeposState pagarTicketNeposState = this.state;
            MBMeioPagamento.MBTipoPagamento tipo = pagarTicketNeposState.tipoPagamento;
            MBMeioPagamento.MBTipoPagamento tipoCartao = MBMeioPagamento.MBTipoPagamento.MBTipoPagamentoCartao;
            if (tipo == tipoCartao) {
                PagarTicketNeposActivity activity = pagarTicketNeposState.activity;
                int i = PagarTicketNeposActivity.CODIGO_PADRAO;
                activity.pagarComCartao();
                return;
            } else if (tipo == MBMeioPagamento.MBTipoPagamento.MBTipoPagamentoPix) {
                PagarTicketNeposActivity activity2 = pagarTicketNeposState.activity;
                int i2 = PagarTicketNeposActivity.CODIGO_PADRAO;
                activity2.solicitacaoPixTask = new OrderRequest(activity2.getApplication(), activity2);
                activity2.solicitacaoPixTask.parkingId = MBFrameworkEstacionamento.getInstance(activity2)
                        .getMBGaragemNepos().getIdEstacionamento();
                ParkingRequest request = activity2.solicitacaoPixTask;
                ParkingSession ticket = activity2.ticket;
                request.mediaId = ticket.mediaId;
                // The amount sent is the amount to pay minus the amount paid, in cents.
                request.amount = String.valueOf(ticket.amountToPayCents - ticket.amountPaidCents);
                activity2.solicitacaoPixTask.document = activity2.campoDocumentoPix.getText().toString();
                activity2.solicitacaoPixTask.execute();
                return;
            } else {
                return;
            }
        }
        if (!mensagem.isEmpty()) {
            Dialog dialog = this.state.activity.progressDialog;
            // progressDialog may never have been created, hence the null check.
            if (dialog != null && dialog.isShowing()) {
                this.state.activity.progressDialog.dismiss();
            }
            this.state.activity.showError(this.state.activity, mensagem);
        }
    }
}
