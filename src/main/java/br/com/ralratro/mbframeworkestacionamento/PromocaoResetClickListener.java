/*
 * Button handler that closes the dialog and resets the promotion activity's state: the previous
 * error is cleared, the ticket discount is set to zero, and the ticket notes are replaced with a
 * new empty list.
 */
package br.com.ralratro.mbframeworkestacionamento;

import android.content.DialogInterface;

import java.util.ArrayList;

public final class PromocaoResetClickListener implements DialogInterface.OnClickListener {
    public final PromocaoEstacionamentoWPSActivity activity;

    public PromocaoResetClickListener(PromocaoEstacionamentoWPSActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
        this.activity.previousError = null;
        this.activity.ticket.discountValue = 0;
        this.activity.ticket.notes = new ArrayList<>();
    }
}
