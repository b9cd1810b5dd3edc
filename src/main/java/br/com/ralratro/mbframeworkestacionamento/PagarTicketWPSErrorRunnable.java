/*
 * Builds an error alert and stores it in activity.alertDialog. Because it is not cancelable, OK is
 * the only way to close it. The OK listener is given this runnable, not the activity.
 */
package br.com.ralratro.mbframeworkestacionamento;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;

/**
 * Shows the unexpected-error alert; its OK (FecharComResultadoListener) closes the screen with
 * RESULT_FIRST_USER.
 */
public final class PagarTicketWPSErrorRunnable implements Runnable {
    public final PagarTicketWPSActivity activity;

    public PagarTicketWPSErrorRunnable(PagarTicketWPSActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        activity.alertDialog = new MaterialAlertDialogBuilder(activity).setTitle(R.string.mb_erro)
                .setMessage(R.string.mb_erro_conexao_inesperado).setCancelable(false)
                .setPositiveButton(R.string.mb_ok, new FecharComResultadoListener(this)).show();
    }
}
