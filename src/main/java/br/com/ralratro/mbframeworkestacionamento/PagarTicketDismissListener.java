/*
 * Runs on dialog cancel, not on dismiss: it hides PagarTicketNeposActivity's progress dialog if
 * visible and cancels its ticket lookup task when that task exists.
 */
package br.com.ralratro.mbframeworkestacionamento;

import android.content.DialogInterface;

public final class PagarTicketDismissListener implements DialogInterface.OnCancelListener {
    public final PagarTicketNeposActivity activity;

    public PagarTicketDismissListener(PagarTicketNeposActivity pagarTicketNeposActivity) {
        activity = pagarTicketNeposActivity;
    }

    @Override
    public final void onCancel(DialogInterface dialogInterface) {
        if (activity.progressDialog.isShowing()) {
            activity.progressDialog.dismiss();
        }

        if (activity.consultaTicketTask != null) {
            activity.consultaTicketTask.cancel();
        }
    }
}
