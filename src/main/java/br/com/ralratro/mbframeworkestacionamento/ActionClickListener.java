package br.com.ralratro.mbframeworkestacionamento;

import android.view.View;

/**
 * A tap on the expiry field opens the month/year picker instead of the keyboard.
 */
public final class ActionClickListener implements View.OnClickListener {
    public final PagamentoCartaoBaseActivity activity;

    public ActionClickListener(PagamentoCartaoBaseActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        PagamentoCartaoBaseActivity.exibirDialogoValidade(activity);
    }
}
