/*
 * Main-thread continuation of a Nepos payment check. A null message means the check passed and
 * payment proceeds by the chosen type; a non-empty message is shown as an error; an empty message
 * does nothing. Card payment goes to pagarComCartao. Pix builds an OrderRequest on the activity
 * from the garage id, the ticket's mediaId, the amount still owed and the typed document, then
 * runs it.
 */
package br.com.ralratro.mbframeworkestacionamento;

import br.com.ralratro.mbframeworkestacionamento.conexao.OrderRequest;
import br.com.ralratro.mbframeworkestacionamento.modelo.MBMeioPagamento;
import br.com.ralratro.mbframeworkestacionamento.modelo.ParkingSession;

public final class PagarTicketNeposRunnable implements Runnable {
    public final PagarTicketNeposState state;
    public final String message;

    public PagarTicketNeposRunnable(PagarTicketNeposState pagarTicketNeposState, String str) {
        this.state = pagarTicketNeposState;
        this.message = str;
    }

    @Override
    public void run() {
        // Null is the success signal. A type other than card or Pix does nothing.
        if (this.message == null) {
            MBMeioPagamento.MBTipoPagamento tipo = this.state.tipoPagamento;
            if (tipo == MBMeioPagamento.MBTipoPagamento.MBTipoPagamentoCartao) {
                this.state.activity.pagarComCartao();
                return;
            } else if (tipo == MBMeioPagamento.MBTipoPagamento.MBTipoPagamentoPix) {
                PagarTicketNeposActivity activity = this.state.activity;
                // The new request replaces any earlier one held in solicitacaoPixTask.
                activity.solicitacaoPixTask = new OrderRequest(activity.getApplication(), activity);
                activity.solicitacaoPixTask.parkingId = MBFrameworkEstacionamento.getInstance(activity)
                        .getMBGaragemNepos().getIdEstacionamento();
                // For example, amountToPayCents 1500 with amountPaidCents 500 sends the string
                // "1000".
                ParkingSession ticket = activity.ticket;
                activity.solicitacaoPixTask.mediaId = ticket.mediaId;
                // The amount sent is the amount to pay minus the amount paid, in cents.
                activity.solicitacaoPixTask.amount = String.valueOf(ticket.amountToPayCents - ticket.amountPaidCents);
                activity.solicitacaoPixTask.document = activity.campoDocumentoPix.getText().toString();
                activity.solicitacaoPixTask.execute();
                return;
            } else {
                return;
            }
        }
        if (!this.message.isEmpty()) {
            // The progress dialog is closed only on the error path; on success it stays up while
            // payment continues. The null check covers the case where no dialog was ever created.
            if (this.state.activity.progressDialog != null && this.state.activity.progressDialog.isShowing()) {
                this.state.activity.progressDialog.dismiss();
            }
            this.state.activity.showError(this.state.activity, this.message);
        }
    }
}
