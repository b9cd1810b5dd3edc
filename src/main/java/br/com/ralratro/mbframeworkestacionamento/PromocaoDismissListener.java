/*
 * Closes the dialog first, then calls validateTicket, so the failed dialog is no longer on screen
 * when validation runs again.
 */
package br.com.ralratro.mbframeworkestacionamento;

import android.content.DialogInterface;

/**
 * "Tentar novamente" after a failed validation runs the validation again.
 */
public final class PromocaoDismissListener implements DialogInterface.OnClickListener {
    public final PromocaoEstacionamentoLinkcActivity activity;

    public PromocaoDismissListener(PromocaoEstacionamentoLinkcActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
        activity.validateTicket();
    }
}
