package br.com.ralratro.mbframeworkestacionamento;

/**
 * Background step of a Nepos payment: asks the host (podePagarTicketNepos) whether the ticket may
 * be paid, then hands the answer to PagarTicketNeposRunnable on the main thread. Without a listener
 * an error dialog closes the screen.
 */
public final class PagarTicketNeposPaymentRunnable implements Runnable {
    public final PagarTicketNeposState state;

    public PagarTicketNeposPaymentRunnable(PagarTicketNeposState state) {
        this.state = state;
    }

    @Override
    public void run() {
        MBFrameworkEstacionamentoNeposListener listener = MBFrameworkEstacionamento.getInstance(state.activity).getNeposListener();
        if (listener == null) {
            state.activity.runOnUiThread(new ErroConexaoRunnable2(state.activity));
            return;
        }
        String mensagem = listener.podePagarTicketNepos(state.activity, state.ticket.mediaId, state.tipoPagamento);
        state.handler.post(new PagarTicketNeposRunnable(state, mensagem));
    }
}
