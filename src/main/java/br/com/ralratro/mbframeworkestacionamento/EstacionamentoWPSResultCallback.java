/*
 * Activity-result callback that closes the parking activity when the launched screen comes back
 * with RESULT_CANCELED; any other result code leaves it open.
 */
package br.com.ralratro.mbframeworkestacionamento;

import android.app.Activity;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;

public final class EstacionamentoWPSResultCallback implements ActivityResultCallback
{
    public final EstacionamentoWPSActivity activity;

    public EstacionamentoWPSResultCallback(EstacionamentoWPSActivity activity)
    {
        this.activity = activity;
    }

    @Override
    public final void onActivityResult(Object result)
    {
        // The raw callback receives Object, so this cast assumes the launcher's contract produces
        // an ActivityResult.
        ActivityResult activityResult = (ActivityResult) result;

        if(activityResult.getResultCode() == Activity.RESULT_CANCELED)
        {
            activity.finish();
        }
    }
}
