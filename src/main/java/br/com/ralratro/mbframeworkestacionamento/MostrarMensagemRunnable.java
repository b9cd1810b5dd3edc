package br.com.ralratro.mbframeworkestacionamento;

/**
 * Sends the result text to ExibirMensagemRunnable through runOnUiThread, so it is shown on the
 * main thread.
 */
public final class MostrarMensagemRunnable implements Runnable {
    public final MensagemResultado message;

    public MostrarMensagemRunnable(MensagemResultado mensagemResultado) {
        this.message = mensagemResultado;
    }

    @Override
    public void run() {
        MensagemResultado resultado = this.message;
        MensagemTask task = resultado.task;
        task.activity.runOnUiThread(new ExibirMensagemRunnable(task, resultado.mensagem));
    }
}
