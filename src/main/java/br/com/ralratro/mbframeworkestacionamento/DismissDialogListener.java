/*
 * Closes the dialog on a button click and clears the activity's promotion state. It drops the
 * message, turns the ticket's promotion flag off and gives the ticket a new empty notes list.
 */
package br.com.ralratro.mbframeworkestacionamento;

import android.content.DialogInterface;

import java.util.ArrayList;

public final class DismissDialogListener implements DialogInterface.OnClickListener {

    public final PromocaoEstacionamentoLinkcActivity activity;

    public DismissDialogListener(PromocaoEstacionamentoLinkcActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
        activity.message = null;
        activity.ticket.promotionActive = false;
        activity.ticket.notes = new ArrayList<>();
    }
}
