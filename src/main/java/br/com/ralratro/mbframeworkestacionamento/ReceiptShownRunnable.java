/*
 * Once run, tells the WPS listener registered on the MBFrameworkEstacionamento instance that the
 * receipt was shown. If no listener is set, it does nothing.
 */
package br.com.ralratro.mbframeworkestacionamento;

public final class ReceiptShownRunnable implements Runnable {
    public final ReciboWPSActivity activity;

    public ReceiptShownRunnable(ReciboWPSActivity reciboWPSActivity) {
        activity = reciboWPSActivity;
    }

    @Override
    public final void run() {
        if (MBFrameworkEstacionamento.getInstance(activity).getWPSListener() != null) {
            MBFrameworkEstacionamento.getInstance(activity).getWPSListener().
                    sucessoAoExibirComprovante(activity);
        }
    }
}
