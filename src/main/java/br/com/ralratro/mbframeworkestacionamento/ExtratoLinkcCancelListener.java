/*
 * Attached as a cancel listener, so it runs when the dialog is cancelled (back press, touch
 * outside, cancel()) and not on a plain dismiss.
 */
package br.com.ralratro.mbframeworkestacionamento;

import android.content.DialogInterface;

import br.com.ralratro.mbframeworkestacionamento.conexao.ApiRequest;

/**
 * Cancelling the loading dialog stops the pending request and clears requestTask.
 */
public final class ExtratoLinkcCancelListener implements DialogInterface.OnCancelListener {
    public final ExtratoLinkcActivity activity;

    public ExtratoLinkcCancelListener(ExtratoLinkcActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onCancel(DialogInterface dialogInterface) {
        ApiRequest apiRequest = this.activity.requestTask;
        // Null means nothing is pending or it was already cancelled. Clearing the field makes a
        // second cancel do nothing.
        if (apiRequest != null) {
            apiRequest.cancel();
            this.activity.requestTask = null;
        }
    }
}
