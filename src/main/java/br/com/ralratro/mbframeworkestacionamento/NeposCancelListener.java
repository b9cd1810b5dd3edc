/*
 * Handles the button of the Pix payment screen's confirmation dialog that keeps the user on the
 * screen. It logs the choice with a false flag and the transaction's media id to both trackers,
 * then dismisses the activity's confirmDialog. The activity is left open.
 */
package br.com.ralratro.mbframeworkestacionamento;

import android.content.DialogInterface;

import br.com.ralratro.mbframeworkestacionamento.util.EstacionamentoAnalytics;
import br.com.ralratro.mbframeworkestacionamento.util.EventBundleBuilder;
import br.com.ralratro.mbframeworkestacionamento.util.EventTracker;

public final class NeposCancelListener implements DialogInterface.OnClickListener {
    public final PagarTicketPixNeposActivity activity;

    public NeposCancelListener(PagarTicketPixNeposActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        // Reads transacao.media.mediaId, so the transaction and its media must be non-null
        // whenever this dialog can be shown.
        EventBundleBuilder bundleBuilder = EventTracker.buildChooseAlertOptionEvent(activity, R.string.mb_fb_cat_estacionamento, R.string.mb_fb_item_tipo_sair_pix, false, this.activity.transacao.media.mediaId, null, null, null, null);
        EventTracker.trackPaymentEvent(activity, bundleBuilder);

        EstacionamentoAnalytics.trackSimpleEvent(this.activity, this.activity.getString(R.string.mb_ga_pagar_estacionamento), this.activity.getString(R.string.mb_ga_escolher_opcao_nao_sair), String.valueOf(this.activity.transacao.media.mediaId));

        // NeposConfirmListener handles the other button of the same dialog, and that one finishes
        // the activity.
        this.activity.confirmDialog.dismiss();
    }
}
