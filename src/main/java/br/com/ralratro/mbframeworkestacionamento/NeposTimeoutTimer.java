/*
 * Two-second countdown that ticks each second and is used to poll card tokenization. Each tick
 * increments the activity's contadorValidacao. When the countdown ends, it queries the card by
 * tokenizacaoCartaoId with a NeposCartaoCallback tied to this timer, then calls
 * agendarValidacaoCartao.
 */
package br.com.ralratro.mbframeworkestacionamento;

import android.os.CountDownTimer;

import br.com.ralratro.mbframeworkestacionamento.conexao.CardQueryRequest;

public final class NeposTimeoutTimer extends CountDownTimer {
    public final PagarTicketNeposActivity activity;

    public NeposTimeoutTimer(final PagarTicketNeposActivity activity) {
        super(2000, 1000);
        this.activity = activity;
    }

    @Override()
    public void onFinish() {
        activity.solicitacaoTask = new CardQueryRequest(
            activity, new NeposCartaoCallback(this),
            activity.tokenizacaoCartaoId
        );
        activity.solicitacaoTask.execute();

        activity.agendarValidacaoCartao();

    }

    @Override()
    public void onTick(final long millisUntilFinished) {
        activity.contadorValidacao++;
    }
}
