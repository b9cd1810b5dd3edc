/*
 * Handles OK on a dialog in the WPS promotion screen. It dismisses the dialog and resets the
 * activity's previousError to null, the ticket's discountValue to 0 and its notes to a new empty
 * list.
 */
package br.com.ralratro.mbframeworkestacionamento;

import android.content.DialogInterface;

import java.util.ArrayList;

public final class OkClickListener implements DialogInterface.OnClickListener {
    public final PromocaoEstacionamentoWPSActivity activity;

    public OkClickListener(PromocaoEstacionamentoWPSActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
        activity.previousError = null;
        activity.ticket.discountValue = 0;
        // A new list is assigned rather than clearing the old one, so any other holder of the old
        // list keeps its contents.
        activity.ticket.notes = new ArrayList<>();
    }
}
