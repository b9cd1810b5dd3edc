/*
 * When the dialog is cancelled, stops the activity's pending ApiRequest, if there is one, and
 * clears the field. A later check of validationTask then finds no request. With no request held,
 * it does nothing.
 */
package br.com.ralratro.mbframeworkestacionamento;

import android.content.DialogInterface;

import br.com.ralratro.mbframeworkestacionamento.conexao.ApiRequest;

/**
 * Cancelling the validation dialog stops and clears the pending validationTask.
 */
public final class PromocaoCancelListener implements DialogInterface.OnCancelListener {
    public final PromocaoEstacionamentoLinkcActivity activity;

    public PromocaoCancelListener(PromocaoEstacionamentoLinkcActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onCancel(DialogInterface dialogInterface) {
        // The field is read once into a local, then tested and cancelled through that local.
        ApiRequest apiRequest = this.activity.validationTask;
        if (apiRequest != null) {
            apiRequest.cancel();
            this.activity.validationTask = null;
        }
    }
}
