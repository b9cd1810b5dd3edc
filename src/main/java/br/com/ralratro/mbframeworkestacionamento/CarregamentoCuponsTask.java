/*
 * Bundles the state that a coupon-loading job shares across threads: the WPS payment activity, a
 * Handler on the main looper for posting results back, a single-thread executor, and a
 * cancellation flag.
 */
package br.com.ralratro.mbframeworkestacionamento;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class CarregamentoCuponsTask {
    /**
     * ExibirCuponsRunnable reads this and drops the loaded coupons once it is true.
     */
    public boolean cancelled;

    public final PagarTicketWPSActivity activity;
    public final Handler handler;
    public final ExecutorService executor;

    public CarregamentoCuponsTask(PagarTicketWPSActivity activity) {
        this.activity = activity;

        this.handler = new Handler(Looper.getMainLooper());
        this.executor = Executors.newSingleThreadExecutor();
        this.cancelled = false;
    }
}
