/*
 * Fetches the available coupons from the host app's WPS listener for the payment activity. It then
 * posts a follow-up runnable to the main-looper handler, passing itself, so the result travels in
 * the cupons field.
 */
package br.com.ralratro.mbframeworkestacionamento;

import java.util.ArrayList;

public final class CarregarCuponsRunnable implements Runnable{
    public final CarregamentoCuponsTask task;

    public ArrayList cupons;

    @Override
    public final void run() {
        if (MBFrameworkEstacionamento.getInstance(task.activity).getWPSListener() != null) {
            cupons = MBFrameworkEstacionamento.getInstance(task.activity).getWPSListener().cuponsDisponiveis(task.activity);
        } else {
            // With no listener registered, an error runnable goes to the UI thread and cupons is
            // left null. The follow-up below is still posted.
            task.activity.runOnUiThread(new PagarTicketWPSErrorRunnable(task.activity));
            cupons = null;
        }

        task.handler.post(new AtualizarListaRunnable(this));
    }

    public CarregarCuponsRunnable(CarregamentoCuponsTask task) {
        this.task = task;
    }
}
