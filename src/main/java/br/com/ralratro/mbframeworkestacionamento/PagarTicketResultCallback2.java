/*
 * Reacts to a returned activity result: RESULT_OK finishes the PagarTicketNeposActivity,
 * RESULT_CANCELED makes it query the ticket again through consultarTicket, and any other result
 * code does nothing.
 */
package br.com.ralratro.mbframeworkestacionamento;

import android.app.Activity;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;

public final class PagarTicketResultCallback2 implements ActivityResultCallback<ActivityResult> {

    public final PagarTicketNeposActivity activity;

    public PagarTicketResultCallback2(PagarTicketNeposActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onActivityResult(ActivityResult result) {
        if (result.getResultCode() == Activity.RESULT_OK) {
            activity.finish();
        } else if (result.getResultCode() == Activity.RESULT_CANCELED) {
            activity.consultarTicket();
        }
    }
}
