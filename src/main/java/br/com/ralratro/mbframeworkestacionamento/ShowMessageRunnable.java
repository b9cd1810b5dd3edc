package br.com.ralratro.mbframeworkestacionamento;

public final class ShowMessageRunnable implements Runnable {
    public final AsyncTaskRunner host;
    public final String message;

    public ShowMessageRunnable(AsyncTaskRunner runner, String msg) {
        host = runner;
        message = msg;
    }

    /**
     * PageLoadRunnable posts this through runOnUiThread, so handleTicketCode runs on the UI thread.
     */
    @Override
    public final void run() {
        host.activity.handleTicketCode(message);
    }
}
