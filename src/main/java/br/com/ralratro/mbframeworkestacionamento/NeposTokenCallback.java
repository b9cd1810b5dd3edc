/*
 * Receives the result of the card tokenization request, and both paths close the progress dialog
 * first. On success it stores the session id and resets the validation counter, which the later
 * card polling depends on, then opens the registration page. On failure it shows an error asking
 * the user to try again.
 */
package br.com.ralratro.mbframeworkestacionamento;

import android.content.Intent;

import br.com.ralratro.mbframeworkestacionamento.conexao.ApiRequest;
import br.com.ralratro.mbframeworkestacionamento.conexao.RequestCallback;
import br.com.ralratro.mbframeworkestacionamento.conexao.TokenizationRequest;

/**
 * Tokenization session for a new Nepos card: its id is kept for the card queries, and the
 * gateway's registration page opens through launcherRedirecionamento (CardValidationResultCallback
 * then polls the card).
 */
public final class NeposTokenCallback implements RequestCallback {
    public final PagarTicketNeposActivity activity;

    public NeposTokenCallback(PagarTicketNeposActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onSuccess(ApiRequest request) {
        // A finishing screen gets no dialog or launch, so nothing is shown on a window that is
        // going away.
        if (activity.isFinishing()) return;
        if (activity.progressDialog != null && activity.progressDialog.isShowing()) activity.progressDialog.dismiss();
        // The cast assumes this callback is attached only to a TokenizationRequest.
        TokenizationRequest tokenizacao = (TokenizationRequest) request;
        activity.tokenizacaoCartaoId = tokenizacao.tokenizationId;
        // Reset so each new registration counts its validation attempts from zero.
        activity.contadorValidacao = 0;
        Intent intent = new Intent(activity, ExibirSiteNeposActivity.class);
        intent.putExtra("url", tokenizacao.url);
        activity.launcherRedirecionamento.launch(intent);
    }

    @Override
    public void onFailure(ApiRequest request) {
        // Same guard as on success: a finishing screen gets no error dialog.
        if (activity.isFinishing()) return;
        if (activity.progressDialog != null && activity.progressDialog.isShowing()) activity.progressDialog.dismiss();
        activity.showError(activity, activity.getString(R.string.mb_erro_tente_novamente));
    }
}
