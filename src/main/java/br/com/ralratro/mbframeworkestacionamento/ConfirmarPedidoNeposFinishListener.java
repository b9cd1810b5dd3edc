package br.com.ralratro.mbframeworkestacionamento;

import android.content.DialogInterface;

/**
 * OK on the confirmation error closes the screen; the result stays as already set.
 */
public final class ConfirmarPedidoNeposFinishListener implements DialogInterface.OnClickListener {
    public final ConfirmarPedidoNeposActivity activity;

    public ConfirmarPedidoNeposFinishListener(ConfirmarPedidoNeposActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        activity.finish();
    }
}
