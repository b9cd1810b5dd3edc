/*
 * Dialog button handler that ignores which button and dialog fired it and calls consultarPagamento
 * on the activity it was built with.
 */
package br.com.ralratro.mbframeworkestacionamento;

import android.content.DialogInterface;

public final class ConfirmarPedidoNeposCancelListener implements DialogInterface.OnClickListener {
    public final ConfirmarPedidoNeposActivity tela;

    public ConfirmarPedidoNeposCancelListener(final ConfirmarPedidoNeposActivity tela) {
        super();
        this.tela = tela;
    }

    @Override
    public void onClick(final DialogInterface dialog, final int id) {
        tela.consultarPagamento();
    }
}
