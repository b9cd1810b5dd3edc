/*
 * Button handler for the promotion screen that closes the dialog and then calls startValidation on
 * the activity, whichever button it is attached to.
 */
package br.com.ralratro.mbframeworkestacionamento;

import android.content.DialogInterface;

public final class PromocaoDialogClickListener implements DialogInterface.OnClickListener {
    public final PromocaoEstacionamentoWPSActivity activity;

    public PromocaoDialogClickListener(PromocaoEstacionamentoWPSActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
        this.activity.startValidation();
    }
}
