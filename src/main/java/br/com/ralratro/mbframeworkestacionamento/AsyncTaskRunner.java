/*
 * Groups the activity, a Handler bound to the main looper and a single-thread executor, so
 * submitted tasks run one at a time off the main thread while results can be posted back to it.
 */
package br.com.ralratro.mbframeworkestacionamento;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class AsyncTaskRunner
{
    public final Handler                      mainHandler;
    public final PromocaoEstacionamentoActivity activity;

    public final ExecutorService executor;

    public AsyncTaskRunner(final PromocaoEstacionamentoActivity callback)
    {
        this.activity    = callback;
        this.mainHandler = new Handler(Looper.getMainLooper());
        this.executor    = Executors.newSingleThreadExecutor();
    }
}
