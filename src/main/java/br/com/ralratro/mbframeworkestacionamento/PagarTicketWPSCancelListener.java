package br.com.ralratro.mbframeworkestacionamento;

import android.content.DialogInterface;

/**
 * Cancelling the coupon loading dialog marks the task cancelled, so its result is not shown.
 */
public final class PagarTicketWPSCancelListener implements DialogInterface.OnCancelListener {
    public final PagarTicketWPSActivity activity;
    public final CarregamentoCuponsTask task;

    public PagarTicketWPSCancelListener(PagarTicketWPSActivity activity, CarregamentoCuponsTask task) {
        this.activity = activity;
        this.task = task;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        task.cancelled = true;
    }
}
