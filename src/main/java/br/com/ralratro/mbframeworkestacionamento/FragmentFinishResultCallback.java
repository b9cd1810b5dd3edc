package br.com.ralratro.mbframeworkestacionamento;

import android.app.Activity;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.fragment.app.FragmentActivity;

/**
 * Result of the payment screen opened from a lookup fragment: a RESULT_OK closes the framework's
 * own host screen; the lookup stays otherwise (and always when the host app holds the fragment).
 */
public final class FragmentFinishResultCallback implements ActivityResultCallback<ActivityResult> {
    public final BaseEstacionamentoFragment fragment;

    public FragmentFinishResultCallback(BaseEstacionamentoFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onActivityResult(ActivityResult result) {
        FragmentActivity activity = fragment.getActivity();
        if (result.getResultCode() == Activity.RESULT_OK && activity instanceof EstacionamentoActivity) {
            activity.finish();
        }
    }
}
