/*
 * Notifies the host app's Nepos listener that the receipt activity has shown its receipt. There is
 * no null check, so a listener must be registered before this runs.
 */
package br.com.ralratro.mbframeworkestacionamento;

public final class ExibirComprovanteNeposRunnable implements Runnable {
    public final ReciboNeposActivity activity;

    @Override
    public final void run() {
        MBFrameworkEstacionamento.getInstance(this.activity).getNeposListener().sucessoAoExibirComprovante(this.activity);
    }

    public ExibirComprovanteNeposRunnable(ReciboNeposActivity activity) {
        this.activity = activity;
    }
}
