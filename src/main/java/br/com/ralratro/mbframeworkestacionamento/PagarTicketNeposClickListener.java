/*
 * On the dialog button, opens a loading dialog on the activity and starts a TokenizationRequest
 * with a NeposTokenCallback. Both the dialog and the request are stored on the activity, in
 * progressDialog and cadastroCartaoTask.
 */
package br.com.ralratro.mbframeworkestacionamento;

import android.app.ProgressDialog;
import android.content.DialogInterface;

import br.com.ralratro.mbframeworkestacionamento.conexao.TokenizationRequest;

/**
 * "Continuar" on the redirect warning: asks the gateway for a card tokenization session
 * (NeposTokenCallback opens the registration page).
 */
public final class PagarTicketNeposClickListener implements DialogInterface.OnClickListener {
    public final PagarTicketNeposActivity activity;

    public PagarTicketNeposClickListener(PagarTicketNeposActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        activity.progressDialog = new ProgressDialog(activity, R.style.MBAlertDialog);
        activity.progressDialog.setMessage(activity.getString(R.string.mb_carregando));
        // Not cancelable, so back cannot close it while the request runs.
        activity.progressDialog.setCancelable(false);
        activity.progressDialog.show();
        // The request is kept in cadastroCartaoTask before execute, replacing any earlier one.
        activity.cadastroCartaoTask = new TokenizationRequest(activity, new NeposTokenCallback(activity));
        activity.cadastroCartaoTask.execute();
    }
}
