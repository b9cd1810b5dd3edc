/*
 * Completes a LinkC payment step using a resultado string. It closes the activity's progress
 * dialog, then handles three cases: null goes on to payment, non-empty is shown as an alert, and
 * empty does nothing further.
 */
package br.com.ralratro.mbframeworkestacionamento;

public final class EnviarPagamentoLinkcRunnable implements Runnable {
    public final PagamentoLinkcTask task;
    public final String resultado;

    @Override
    public final void run() {
        if (task.activity.progressDialog.isShowing()) {
            task.activity.progressDialog.dismiss();
        }
        if (this.resultado == null) {
            // A non-empty security code goes to the coded payment path. A null or empty code
            // starts the plain payment flow instead.
            if (task.codigoSeguranca != null && !task.codigoSeguranca.isEmpty()) {
                task.activity.enviarPagamentoComCodigo(task.codigoSeguranca);
            } else {
                task.activity.iniciarPagamento();
            }
        } else if (!this.resultado.isEmpty()) {
            task.activity.showAlert(task.activity, this.resultado);
        }
    }

    public EnviarPagamentoLinkcRunnable(PagamentoLinkcTask task, String resultado) {
        this.task = task;
        this.resultado = resultado;
    }
}
