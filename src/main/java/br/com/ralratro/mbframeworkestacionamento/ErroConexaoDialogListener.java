/*
 * OK button handler for the connection error dialog. It finishes the owner's activity with result
 * code 1, which is neither RESULT_OK nor RESULT_CANCELED.
 */
package br.com.ralratro.mbframeworkestacionamento;

import android.content.DialogInterface;

public final class ErroConexaoDialogListener implements DialogInterface.OnClickListener {
  public final ErroConexaoRunnable2 owner;

  public ErroConexaoDialogListener(ErroConexaoRunnable2 owner) {
    this.owner = owner;
  }

  @Override
  public void onClick(DialogInterface dialog, int which) {
    owner.activity.setResult(1);
    owner.activity.finish();
  }
}
