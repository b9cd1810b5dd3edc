/*
 * Runnable that shows a connection error dialog on the activity and stores the dialog in
 * activity.alertDialog. The dialog's only button ends the activity through
 * ErroConexaoDialogListener.
 */
package br.com.ralratro.mbframeworkestacionamento;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;

public final class ErroConexaoRunnable2 implements Runnable {
  public final PagarTicketNeposActivity activity;

  public ErroConexaoRunnable2(PagarTicketNeposActivity activity) {
    this.activity = activity;
  }

  @Override
  public void run() {
    ErroConexaoDialogListener listener = new ErroConexaoDialogListener(this);
    // With setCancelable(false), the OK button is the only way to close this dialog.
    activity.alertDialog = new MaterialAlertDialogBuilder(activity)
        .setTitle(R.string.mb_erro)
        .setMessage(R.string.mb_erro_conexao_inesperado)
        .setCancelable(false)
        .setPositiveButton(R.string.mb_ok, listener)
        .show();
  }
}
