package br.com.ralratro.mbframeworkestacionamento;

/**
 * Sends the result text to EnviarPagamentoLinkcRunnable through runOnUiThread, so it is shown on the
 * main thread.
 */
public final class MostrarMensagemRunnable implements Runnable {
    public final PodePagarLinkcRunnable message;

    public MostrarMensagemRunnable(PodePagarLinkcRunnable mensagemResultado) {
        this.message = mensagemResultado;
    }

    @Override
    public void run() {
        PodePagarLinkcRunnable resultado = this.message;
        PagamentoLinkcTask task = resultado.task;
        task.activity.runOnUiThread(new EnviarPagamentoLinkcRunnable(task, resultado.resultado));
    }
}
