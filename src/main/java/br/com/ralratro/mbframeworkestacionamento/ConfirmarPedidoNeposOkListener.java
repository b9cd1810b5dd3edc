/*
 * Dialog button handler that closes the activity with RESULT_OK. The result is set before finish,
 * so the launching screen receives it in its result callback.
 */
package br.com.ralratro.mbframeworkestacionamento;

import android.app.Activity;
import android.content.DialogInterface;

public final class ConfirmarPedidoNeposOkListener implements DialogInterface.OnClickListener {

    public final ConfirmarPedidoNeposActivity activity;

    public ConfirmarPedidoNeposOkListener(ConfirmarPedidoNeposActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        activity.setResult(Activity.RESULT_OK);
        activity.finish();
    }
}
