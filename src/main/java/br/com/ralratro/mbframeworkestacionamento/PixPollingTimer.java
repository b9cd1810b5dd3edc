package br.com.ralratro.mbframeworkestacionamento;

import android.os.CountDownTimer;

import br.com.ralratro.mbframeworkestacionamento.conexao.PedidoValidacaoRequest;

/**
 * Polls Pix status. When each 5-second countdown ends, it sends a PedidoValidacaoRequest query for the
 * transaction and restarts.
 */
public final class PixPollingTimer extends CountDownTimer {
    public final PagarTicketPixNeposFragment owner;

    public PixPollingTimer(PagarTicketPixNeposFragment fragment) {
        super(5000L, 1000L);
        owner = fragment;
    }

    @Override
    public final void onTick(long timeLeft) {
        // every second
    }

    @Override
    public final void onFinish() {
        owner.conexaoNepos = new PedidoValidacaoRequest(owner.requireContext(), owner, owner.transacao.integrationId);
        owner.conexaoNepos.execute();

        // Cancel followed by start restarts the countdown from 5 seconds, so polling repeats until
        // something cancels the timer.
        if (owner.timer == null) {
            owner.timer = new PixPollingTimer(owner);
        } else {
            owner.timer.cancel();
        }
        owner.timer.start();
    }
}
