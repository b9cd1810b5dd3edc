/*
 * Notifies the host app's LinkC listener that the receipt activity has shown its receipt. The
 * listener is fetched without a null check, so one must be registered before this runs.
 */
package br.com.ralratro.mbframeworkestacionamento;

public final class ExibirComprovanteLinkcRunnable implements Runnable{
    public final ReciboLinkcActivity activity;

    @Override
    public final void run() {
        MBFrameworkEstacionamento.getInstance(this.activity).getLinkcListener().sucessoAoExibirComprovanteLinkc(this.activity);
    }

    public ExibirComprovanteLinkcRunnable(ReciboLinkcActivity activity) {
        this.activity = activity;
    }
}
