/*
 * On a dialog button press, dismisses the dialog and drops the promotion from the activity: the
 * message is cleared, the ticket's promotion is marked inactive and its notes are replaced with an
 * empty list.
 */
package br.com.ralratro.mbframeworkestacionamento;

import android.content.DialogInterface;

import java.util.ArrayList;

public final class PromocaoDismissListener2 implements android.content.DialogInterface.OnClickListener {

    public final PromocaoEstacionamentoLinkcActivity activity;

    public PromocaoDismissListener2(PromocaoEstacionamentoLinkcActivity activity) {
        this.activity = activity;
    }

    public final void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
        activity.message = null;
        activity.ticket.promotionActive = false;
        activity.ticket.notes = new ArrayList<>();
    }
}
