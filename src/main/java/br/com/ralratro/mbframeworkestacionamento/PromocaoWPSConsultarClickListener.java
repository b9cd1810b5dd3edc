package br.com.ralratro.mbframeworkestacionamento;

import android.view.View;

/**
 * "Utilizar desconto" on a simple promotion validates the ticket with it.
 */
public final class PromocaoWPSConsultarClickListener implements View.OnClickListener {
    public final PromocaoEstacionamentoWPSActivity activity;

    public PromocaoWPSConsultarClickListener(PromocaoEstacionamentoWPSActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        activity.startValidation();
    }
}
