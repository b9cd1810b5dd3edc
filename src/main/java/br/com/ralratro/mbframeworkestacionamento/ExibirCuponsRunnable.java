/*
 * Handles the coupons loaded for a WPS payment. It closes the progress dialog, then stops if the
 * task was cancelled or loading failed. It shows an error if the list is empty or if any coupon
 * has a WPS discount id of 0; otherwise it opens the coupon list screen and waits for a result.
 */
package br.com.ralratro.mbframeworkestacionamento;

import android.content.Intent;

import br.com.ralratro.mbframeworkestacionamento.modelo.MBCupomEstacionamentoWPS;

import java.util.ArrayList;

public final class ExibirCuponsRunnable implements Runnable{
    public final CarregamentoCuponsTask task;

    public final ArrayList cupons;

    @Override
    public final void run() {
        // The dialog is closed before any check, so it goes away on every outcome, including
        // cancellation.
        if (task.activity.progressDialog.isShowing()) {
            task.activity.progressDialog.dismiss();
        }
        if (task.cancelled || cupons == null) {
            return;
        }
        if (this.cupons.size() == 0) {
            this.task.activity.showError(this.task.activity, this.task.activity.getString(R.string.mb_nao_ha_cupons));
            return;
        }

        for (MBCupomEstacionamentoWPS cupom : (ArrayList<MBCupomEstacionamentoWPS>) this.cupons) {
            // A single coupon with id 0 rejects the whole list. For example, ids [5, 0, 7] show
            // the invalid-coupons error and open nothing.
            if (cupom.getIdDescontoWps() == 0) {
                this.task.activity.showError(this.task.activity, this.task.activity.getString(R.string.mb_erro_cupons_invalidos));
                return;
            }
        }

        Intent intent = new Intent(task.activity, ListarCuponsEstacionamentoWPSActivity.class);
        intent.putExtra("cuponsEstacionamento", cupons);

        // The activity receives the result of this screen through onActivityResult with request
        // code 109.
        task.activity.startActivityForResult(intent, 109);
    }

    public ExibirCuponsRunnable(CarregamentoCuponsTask task, ArrayList list) {
        this.task = task;
        this.cupons = list;
    }
}
