/*
 * Takes the answer to a ticket lookup. On success, the fetched ParkingPermanence takes the ticket
 * id and promotion of the current ticket, replaces activity.ticket, and preencherTicket redraws
 * the screen; the payment error is then shown anyway. On failure only that error is shown. Both
 * paths stop at once if the activity is finishing, and otherwise close the progress dialog before
 * anything else.
 */
package br.com.ralratro.mbframeworkestacionamento;

import br.com.ralratro.mbframeworkestacionamento.conexao.ApiRequest;
import br.com.ralratro.mbframeworkestacionamento.conexao.RequestCallback;
import br.com.ralratro.mbframeworkestacionamento.modelo.ParkingPermanence;

/**
 * Ticket re-query after a payment answered 404: the screen is refilled with the current values
 * (keeping the ticket id and promotion); a failed query is reported as a payment error.
 */
public final class PagarTicketLinkcResponseCallback implements RequestCallback {
    public final PagarTicketLinkcActivity activity;

    public PagarTicketLinkcResponseCallback(PagarTicketLinkcActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onSuccess(ApiRequest request) {
        // A finishing activity can no longer show dialogs, so the answer is dropped.
        if (activity.isFinishing()) return;
        if (activity.progressDialog != null && activity.progressDialog.isShowing()) activity.progressDialog.dismiss();
        ParkingPermanence consultado = (ParkingPermanence) request.result;
        // The old ticket's values must be read here, before activity.ticket is replaced two lines
        // below.
        consultado.ticket = activity.ticket.ticket;
        consultado.promotion = activity.ticket.promotion;
        activity.ticket = consultado;
        activity.preencherTicket();
        // The error appears even after a successful lookup, because refilling the screen does not
        // change the outcome of the payment.
        activity.showError(activity, activity.getString(R.string.mb_erro_conexao_pagar_ticket));
    }

    @Override
    public void onFailure(ApiRequest request) {
        if (activity.isFinishing()) return;
        if (activity.progressDialog != null && activity.progressDialog.isShowing()) activity.progressDialog.dismiss();
        activity.showError(activity, activity.getString(R.string.mb_erro_conexao_pagar_ticket));
    }
}
