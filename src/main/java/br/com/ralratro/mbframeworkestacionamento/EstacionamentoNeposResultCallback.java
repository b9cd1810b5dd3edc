/*
 * Receives the result of an activity launched from EstacionamentoNeposActivity. It finishes that
 * activity when the result is RESULT_CANCELED; any other result code leaves it open.
 */
package br.com.ralratro.mbframeworkestacionamento;

import android.app.Activity;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;

public final class EstacionamentoNeposResultCallback implements ActivityResultCallback {
    public final EstacionamentoNeposActivity activity;

    public EstacionamentoNeposResultCallback(EstacionamentoNeposActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onActivityResult(Object result) {
        // The raw ActivityResultCallback delivers an Object, so it is cast to ActivityResult; any
        // other payload type would throw here.
        if (((ActivityResult)result).getResultCode() == Activity.RESULT_CANCELED) {
            this.activity.finish();
        }
    }
}
