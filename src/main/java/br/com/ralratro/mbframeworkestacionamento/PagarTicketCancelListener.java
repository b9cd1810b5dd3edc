/*
 * Cancel handler that closes the pay-ticket activity's progress dialog if it is showing and
 * cancels its solicitacaoTask when one exists.
 */
package br.com.ralratro.mbframeworkestacionamento;

import android.content.DialogInterface;

public final class PagarTicketCancelListener implements DialogInterface.OnCancelListener {
    public final PagarTicketNeposActivity activity;

    public PagarTicketCancelListener(PagarTicketNeposActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        if (this.activity.progressDialog.isShowing())
            this.activity.progressDialog.dismiss();

        // The null check covers the case where no request task has been created.
        if (this.activity.solicitacaoTask != null)
            this.activity.solicitacaoTask.cancel();
    }
}
