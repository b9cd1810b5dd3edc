/*
 * Polls for a Pix payment. When the countdown ends, it sends a PagamentosEfetuadosRequest for the
 * fragment's transaction and rearms fragment.timer, so queries repeat until that timer is
 * cancelled.
 */
package br.com.ralratro.mbframeworkestacionamento;

import android.os.CountDownTimer;

import br.com.ralratro.mbframeworkestacionamento.conexao.PagamentosEfetuadosRequest;

public final class ConsultaPagamentoTimer extends CountDownTimer {
  public final PagamentoPixFragment fragment;

  public ConsultaPagamentoTimer(PagamentoPixFragment fragment, long millisInFuture) {
    super(millisInFuture, 1000);
    this.fragment = fragment;
  }

  /**
   * Ticks arrive every second but do nothing, so all work happens in onFinish.
   */
  @Override
  public void onTick(long millisUntilFinished) {

  }

  @Override
  public void onFinish() {
    fragment.conexaoPix = new PagamentosEfetuadosRequest(fragment.requireContext(), fragment, MBFrameworkEstacionamento.getInstance(fragment.requireContext()).getCodigoCliente(), fragment.transacao.transactionId);
    fragment.conexaoPix.execute();
    // If the fragment has no timer yet, a new 5000 ms one is created. Otherwise the existing timer
    // is cancelled and restarted with its own original duration.
    if (fragment.timer == null) {
      fragment.timer = new ConsultaPagamentoTimer(fragment, 5000);
    } else {
      fragment.timer.cancel();
    }
    fragment.timer.start();
  }
}
