/*
 * Dialog button handler that removes the promotion and notes from the PagarTicketLinkcActivity's
 * ticket and then calls the activity's static removerDesconto.
 */
package br.com.ralratro.mbframeworkestacionamento;

import android.content.DialogInterface;

import br.com.ralratro.mbframeworkestacionamento.modelo.ParkingPermanence;

public final class LimparDadosClickListener implements DialogInterface.OnClickListener {
    public final PagarTicketLinkcActivity activity;

    public LimparDadosClickListener(PagarTicketLinkcActivity pagarTicketLinkcActivity) {
        this.activity = pagarTicketLinkcActivity;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int i) {
        ParkingPermanence pontuacao = this.activity.ticket;
        // Both fields are cleared before removerDesconto runs, so it sees a ticket with no
        // promotion and no notes.
        pontuacao.promotion = null;
        pontuacao.notes = null;
        PagarTicketLinkcActivity.removerDesconto(this.activity);
    }
}
