/*
 * Holds the state shared by the LinkC payment runnables. It carries the payment activity, a
 * main-looper Handler for posting results back, a single-thread executor, and the permanence and
 * optional security code that those runnables read.
 */
package br.com.ralratro.mbframeworkestacionamento;

import android.os.Handler;
import android.os.Looper;

import br.com.ralratro.mbframeworkestacionamento.modelo.ParkingPermanence;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class PagamentoLinkcTask {
    public final Handler handler;
    public final ExecutorService executor;
    /**
     * If this is null or empty, EnviarPagamentoLinkcRunnable starts the payment without a code.
     */
    public String codigoSeguranca;
    /**
     * Must be set before PodePagarLinkcRunnable runs, because it reads the ticket from it.
     */
    public ParkingPermanence permanencia;
    public final PagarTicketLinkcActivity activity;

    public PagamentoLinkcTask(PagarTicketLinkcActivity activity) {
        this.handler = new Handler(Looper.getMainLooper());
        this.executor = Executors.newSingleThreadExecutor();
        this.activity = activity;
    }
}
