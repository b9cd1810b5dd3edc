/*
 * Click handler that, whichever button is pressed, asks the card payment activity it was built
 * with to refresh its form through atualizarFormulario.
 */
package br.com.ralratro.mbframeworkestacionamento;

import android.content.DialogInterface;

public final class AcaoDialogoClickListener implements DialogInterface.OnClickListener {
    public final PagamentoCartaoBaseActivity handler;

    public AcaoDialogoClickListener(PagamentoCartaoBaseActivity handler) {
        this.handler = handler;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        handler.atualizarFormulario();
    }
}
