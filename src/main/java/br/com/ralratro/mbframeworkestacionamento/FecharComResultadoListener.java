/*
 * Dialog button handler that closes the activity held by the given PagarTicketWPSErrorRunnable
 * with RESULT_FIRST_USER, a code the caller can tell apart from RESULT_OK and RESULT_CANCELED.
 */
package br.com.ralratro.mbframeworkestacionamento;

import android.app.Activity;
import android.content.DialogInterface;

public final class FecharComResultadoListener implements DialogInterface.OnClickListener {
    public final PagarTicketWPSErrorRunnable tela;

    public FecharComResultadoListener(PagarTicketWPSErrorRunnable tela) {
        this.tela = tela;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        tela.activity.setResult(Activity.RESULT_FIRST_USER);
        tela.activity.finish();
    }
}
