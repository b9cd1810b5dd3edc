/*
 * Dialog button handler that calls the fragment's apagarCartao on any click, whatever the button
 * index.
 */
package br.com.ralratro.mbframeworkestacionamento;

import android.content.DialogInterface;

public final class ApagarCartaoClickListener implements DialogInterface.OnClickListener {
    public final BaseEstacionamentoFragment fragment;

    public ApagarCartaoClickListener(BaseEstacionamentoFragment baseEstacionamentoFragment) {
        this.fragment = baseEstacionamentoFragment;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int i) {
        // BaseEstacionamentoFragment sets this only as the Sim button of its delete-card
        // confirmation, so reaching here means the user confirmed.
        this.fragment.apagarCartao();
    }
}
