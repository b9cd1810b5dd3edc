/*
 * Handles the result of the card-validation screen. On RESULT_OK with non-null data it shows a
 * cancelable, indeterminate progress dialog on the activity and then schedules card validation;
 * any other result is ignored.
 */
package br.com.ralratro.mbframeworkestacionamento;

import android.app.Activity;
import android.app.ProgressDialog;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;

public final class CardValidationResultCallback implements ActivityResultCallback<ActivityResult> {

    public final PagarTicketNeposActivity activity;

    public CardValidationResultCallback(PagarTicketNeposActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onActivityResult(ActivityResult result) {
        if (result.getResultCode() == Activity.RESULT_OK) {
            if (result.getData() != null) { //verificar se nao eh nulo
                // Stored in the activity's progressDialog field, replacing any earlier one. It is
                // shown before agendarValidacaoCartao is called, and cancelling it goes to
                // PagarTicketCancelListener.
                activity.progressDialog = new ProgressDialog(activity, R.style.MBAlertDialog);
                activity.progressDialog.setMessage(activity.getString(R.string.mb_validando_cartao));
                activity.progressDialog.setIndeterminate(true);
                activity.progressDialog.setCancelable(true);
                activity.progressDialog.setOnCancelListener(new PagarTicketCancelListener(activity));
                activity.progressDialog.show();
                activity.agendarValidacaoCartao();
            }
        }
    }
}
