package br.com.ralratro.mbframeworkestacionamento;

import android.content.DialogInterface;

/**
 * "Adicionar novo cupom fiscal" in the coupon dialog reads the next receipt.
 */
public final class PromocaoWPSEnviarCupomClickListener implements DialogInterface.OnClickListener {
    public final PromocaoEstacionamentoWPSActivity activity;

    public PromocaoWPSEnviarCupomClickListener(PromocaoEstacionamentoWPSActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
        activity.startLoading();
    }
}
