/*
 * Asks the host app's LinkC listener whether the task's ticket may be paid and stores the answer
 * in resultado. It then posts a follow-up runnable, passing itself, to the main-looper handler.
 */
package br.com.ralratro.mbframeworkestacionamento;

public final class PodePagarLinkcRunnable implements Runnable {
    public final PagamentoLinkcTask task;

    public String resultado;

    @Override
    public final void run() {
        if (MBFrameworkEstacionamento.getInstance(task.activity).getLinkcListener() != null) {
            // task.permanencia is dereferenced here, so it must be set before this runs.
            resultado = MBFrameworkEstacionamento.getInstance(task.activity).getLinkcListener().podePagarTicketLinkc(task.activity, task.permanencia.ticket);
        } else {
            // With no listener registered, a connection error runs on the UI thread and resultado
            // stays null. The follow-up is still posted.
            task.activity.runOnUiThread(new ErroConexaoRunnable(task.activity));
            resultado = null;
        }

        task.handler.post(new MostrarMensagemRunnable(this));
    }

    public PodePagarLinkcRunnable(PagamentoLinkcTask task) {
        this.task = task;
    }
}
