/*
 * Runs when the user cancels the ticket-lookup progress dialog. It closes the dialog if it is
 * still visible and cancels the pending PermanenciaRequest if one is held.
 */
package br.com.ralratro.mbframeworkestacionamento;

import android.content.DialogInterface;

public final class ConsultaCancelListener implements DialogInterface.OnCancelListener {
    public final EstacionamentoLinkcFragment owner;

    public ConsultaCancelListener(EstacionamentoLinkcFragment owner) {
        this.owner = owner;
    }

    @Override
    public final void onCancel(DialogInterface dialog) {
        if (owner.progressDialog.isShowing()) {
            owner.progressDialog.dismiss();
        }

        // onDestroy sets consultaRequest to null, so it is checked before cancelling.
        if (owner.consultaRequest != null) {
            owner.consultaRequest.cancel();
        }
    }
}
