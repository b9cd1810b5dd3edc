/*
 * When a dialog is cancelled, hides ConsultaTicketFragment's progress dialog if it is visible and
 * cancels the fragment's pending lookup task, if there is one.
 */
package br.com.ralratro.mbframeworkestacionamento;

import android.content.DialogInterface;

public final class PixCancelListener implements DialogInterface.OnCancelListener {
    public final ConsultaTicketFragment owner;

    public PixCancelListener(ConsultaTicketFragment fragment) {
        owner = fragment;
    }

    @Override
    public final void onCancel(DialogInterface dialogInterface) {
        if (owner.progressDialog.isShowing()) {
            owner.progressDialog.dismiss();
        }

        if (owner.consultaTask != null) {
            owner.consultaTask.cancel();
        }
    }
}
