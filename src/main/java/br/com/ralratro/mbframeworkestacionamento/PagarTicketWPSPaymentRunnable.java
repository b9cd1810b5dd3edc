package br.com.ralratro.mbframeworkestacionamento;

/**
 * Background step of a WPS payment: asks the host (podePagarTicket) whether the ticket may be
 * paid, then hands the answer to PagarTicketWpsRunnable on the main thread.
 */
public final class PagarTicketWPSPaymentRunnable implements Runnable {
    public final PagarTicketWpsState state;

    public PagarTicketWPSPaymentRunnable(PagarTicketWpsState state) {
        this.state = state;
    }

    @Override
    public void run() {
        MBFrameworkEstacionamento framework = MBFrameworkEstacionamento.getInstance(state.activity);
        String mensagem = framework.getWPSListener().podePagarTicket(state.activity,
                state.activity.ticket.ticketNumber, framework.getPlaca(), state.tipoPagamento);
        state.handler.post(new PagarTicketWpsRunnable(state, mensagem));
    }
}
