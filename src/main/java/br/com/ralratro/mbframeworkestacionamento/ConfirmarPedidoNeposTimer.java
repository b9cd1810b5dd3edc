package br.com.ralratro.mbframeworkestacionamento;

import android.os.CountDownTimer;

import br.com.ralratro.mbframeworkestacionamento.conexao.PedidoValidacaoRequest;

/**
 * Polls the order status: when each 5-second countdown ends it counts an attempt, queries the
 * order and schedules the next round through consultarPagamento (which stops at 300 attempts).
 */
public final class ConfirmarPedidoNeposTimer extends CountDownTimer {
    public final ConfirmarPedidoNeposActivity activity;

    public ConfirmarPedidoNeposTimer(ConfirmarPedidoNeposActivity activity) {
        super(5000L, 1000L);
        this.activity = activity;
    }

    @Override
    public void onTick(long millisUntilFinished) {
    }

    @Override
    public void onFinish() {
        activity.tentativas++;
        activity.conexaoPedido = new PedidoValidacaoRequest(activity, activity, activity.identificacaoIntegracao);
        activity.conexaoPedido.execute();
        activity.consultarPagamento();
    }
}
