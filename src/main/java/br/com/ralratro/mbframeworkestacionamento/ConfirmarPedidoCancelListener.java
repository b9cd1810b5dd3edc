/*
 * Cancel handler that, whenever its dialog is cancelled, makes the order confirmation activity
 * query the payment again through consultarPagamento.
 */
package br.com.ralratro.mbframeworkestacionamento;

import android.content.DialogInterface;

public final class ConfirmarPedidoCancelListener implements DialogInterface.OnCancelListener {
    public final ConfirmarPedidoNeposActivity activity;

    public ConfirmarPedidoCancelListener(ConfirmarPedidoNeposActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        this.activity.consultarPagamento();
    }
}
