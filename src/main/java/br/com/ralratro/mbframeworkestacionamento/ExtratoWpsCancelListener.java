/*
 * When a dialog on ExtratoWPSActivity is cancelled, this aborts the activity's pending requestTask
 * and clears the field. With nothing pending it does nothing.
 */
package br.com.ralratro.mbframeworkestacionamento;

import android.content.DialogInterface;

import br.com.ralratro.mbframeworkestacionamento.conexao.ApiRequest;

public final class ExtratoWpsCancelListener implements DialogInterface.OnCancelListener {
    public final ExtratoWPSActivity activity;

    public ExtratoWpsCancelListener(ExtratoWPSActivity extratoWPSActivity) {
        this.activity = extratoWPSActivity;
    }

    @Override
    public void onCancel(DialogInterface dialogInterface) {
        ApiRequest apiRequest = this.activity.requestTask;
        if (apiRequest != null) {
            apiRequest.cancel();
            // With the field cleared, a second cancel finds nothing to abort.
            this.activity.requestTask = null;
        }
    }
}
