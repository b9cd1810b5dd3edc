/*
 * Moves work to the activity's UI thread by passing the task and coupon list held in
 * CarregarCuponsRunnable to a new ExibirCuponsRunnable.
 */
package br.com.ralratro.mbframeworkestacionamento;

public final class AtualizarListaRunnable implements Runnable {
    public final CarregarCuponsRunnable state;

    public AtualizarListaRunnable(CarregarCuponsRunnable carregarCuponsRunnable) {
        this.state = carregarCuponsRunnable;
    }

    @Override
    public void run() {
        CarregarCuponsRunnable runnable = this.state;
        runnable.task.activity.runOnUiThread(new ExibirCuponsRunnable(runnable.task, runnable.cupons));
    }
}
