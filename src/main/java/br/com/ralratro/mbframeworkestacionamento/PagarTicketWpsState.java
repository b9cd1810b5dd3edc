/*
 * Holds what a WPS payment run shares across threads: the activity, an optional coupon, the card
 * value, the chosen payment type, a single-thread executor and a Handler on the main looper.
 * PagarTicketWpsRunnable reads cartao and tipoPagamento from it.
 */
package br.com.ralratro.mbframeworkestacionamento;

import android.os.Handler;
import android.os.Looper;

import br.com.ralratro.mbframeworkestacionamento.modelo.MBCupomEstacionamentoWPS;
import br.com.ralratro.mbframeworkestacionamento.modelo.MBMeioPagamento;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class PagarTicketWpsState {
    public MBCupomEstacionamentoWPS cupom;
    public String cartao;
    public final PagarTicketWPSActivity activity;
    public final Handler handler = new Handler(Looper.getMainLooper());
    public final ExecutorService executor = Executors.newSingleThreadExecutor();
    public MBMeioPagamento.MBTipoPagamento tipoPagamento;

    public PagarTicketWpsState(PagarTicketWPSActivity pagarTicketWPSActivity) {
        this.activity = pagarTicketWPSActivity;
    }
}
