package br.com.ralratro.mbframeworkestacionamento;

import br.com.ralratro.mbframeworkestacionamento.conexao.ApiRequest;
import br.com.ralratro.mbframeworkestacionamento.conexao.RequestCallback;
import br.com.ralratro.mbframeworkestacionamento.modelo.ParkingPermanence;

/**
 * Ticket query without promotion (removerDesconto): the screen is refilled with the undiscounted
 * values; a failed query keeps the discount and says so.
 */
public final class PagarTicketLinkcCallback implements RequestCallback {
    public final PagarTicketLinkcActivity activity;

    public PagarTicketLinkcCallback(PagarTicketLinkcActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onSuccess(ApiRequest request) {
        if (activity.isFinishing()) return;
        ParkingPermanence consultado = (ParkingPermanence) request.result;
        consultado.ticket = activity.ticket.ticket;
        activity.ticket = consultado;
        activity.preencherTicket();
    }

    @Override
    public void onFailure(ApiRequest request) {
        if (activity.isFinishing()) return;
        activity.showError(activity, activity.getString(R.string.mb_erro_conexao_remover_desconto));
    }
}
