/*
 * When a dialog on the promotion activity is cancelled, this aborts and clears any pending
 * validateTask. For coupon promotions it then reopens the coupon dialog so a code can be entered
 * again.
 */
package br.com.ralratro.mbframeworkestacionamento;

import android.content.DialogInterface;

import br.com.ralratro.mbframeworkestacionamento.conexao.ApiRequest;

public final class PromocaoCancelListener2 implements DialogInterface.OnCancelListener {
    public final PromocaoEstacionamentoWPSActivity activity;

    public PromocaoCancelListener2(PromocaoEstacionamentoWPSActivity promocaoEstacionamentoWPSActivity) {
        this.activity = promocaoEstacionamentoWPSActivity;
    }

    @Override
    public void onCancel(DialogInterface dialogInterface) {
        ApiRequest apiRequest = this.activity.validateTask;
        if (apiRequest != null) {
            apiRequest.cancel();
            this.activity.validateTask = null;
        }
        // The coupon dialog reopens whether or not a request was pending.
        if (this.activity.promocao.isCupom()) {
            this.activity.showCouponDialog();
        }
    }
}
