package br.com.ralratro.mbframeworkestacionamento;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;

/**
 * Shows a connection-error alert that cannot be cancelled, so only OK (ErroConexaoOkListener)
 * closes it. The dialog is kept in alertDialog on the activity.
 */
public final class ErroConexaoRunnable implements Runnable {
    public final PagarTicketLinkcActivity activity;

    public ErroConexaoRunnable(PagarTicketLinkcActivity pagarTicketLinkcActivity) {
        this.activity = pagarTicketLinkcActivity;
    }

    @Override
    public void run() {
        PagarTicketLinkcActivity linkcActivity = this.activity;
        int i = R.string.mb_erro_conexao_inesperado;
        ErroConexaoOkListener listener = new ErroConexaoOkListener(this);
        linkcActivity.alertDialog = new MaterialAlertDialogBuilder(linkcActivity).setTitle(R.string.mb_erro).setMessage(i)
                .setCancelable(false).setPositiveButton(R.string.mb_ok, listener).show();
    }
}
