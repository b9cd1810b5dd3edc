/*
 * Holds what a Nepos payment run shares across threads: the activity, the ticket and the chosen
 * payment type. It also holds a single-thread executor for background work and a Handler on the
 * main looper for posting results back.
 */
package br.com.ralratro.mbframeworkestacionamento;

import android.os.Handler;
import android.os.Looper;

import br.com.ralratro.mbframeworkestacionamento.modelo.MBMeioPagamento;
import br.com.ralratro.mbframeworkestacionamento.modelo.ParkingSession;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class PagarTicketNeposState {
    public ParkingSession ticket;
    public final PagarTicketNeposActivity activity;
    public final Handler handler = new Handler(Looper.getMainLooper());
    public final ExecutorService executor = Executors.newSingleThreadExecutor();
    public MBMeioPagamento.MBTipoPagamento tipoPagamento;

    public PagarTicketNeposState(PagarTicketNeposActivity pagarTicketNeposActivity) {
        this.activity = pagarTicketNeposActivity;
    }
}
