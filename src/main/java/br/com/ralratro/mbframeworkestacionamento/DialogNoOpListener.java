/*
 * Dialog button handler that does nothing, so pressing the button only closes the dialog.
 */
package br.com.ralratro.mbframeworkestacionamento;

import android.content.DialogInterface;

public final class DialogNoOpListener implements DialogInterface.OnClickListener {
    @Override
    public void onClick( final DialogInterface dialog, final int which) {
        // Não faz nada
    }
}
