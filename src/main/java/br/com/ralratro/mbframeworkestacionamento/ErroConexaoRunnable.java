/*
 * Shows a connection-error dialog on PagarTicketLinkcActivity and stores it in the activity's
 * alertDialog field. Because it builds a dialog, it must run on the main thread.
 */
package br.com.ralratro.mbframeworkestacionamento;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;

public final class ErroConexaoRunnable implements Runnable {
    public final PagarTicketLinkcActivity activity;

    public ErroConexaoRunnable(PagarTicketLinkcActivity pagarTicketLinkcActivity) {
        this.activity = pagarTicketLinkcActivity;
    }

    @Override
    public void run() {
        ErroConexaoOkListener listener = new ErroConexaoOkListener(this);
        // With setCancelable(false) the dialog can only be closed through the OK button, which
        // runs ErroConexaoOkListener with this runnable.
        this.activity.alertDialog = new MaterialAlertDialogBuilder(this.activity).setTitle(R.string.mb_erro).setMessage(R.string.mb_erro_conexao_inesperado)
                .setCancelable(false).setPositiveButton(R.string.mb_ok, listener).show();
    }
}
