/*
 * Handles the confirming button of the Pix payment screen's dialog. It logs the choice with a true
 * flag and the media id to both trackers. It then finishes the activity with RESULT_CANCELED,
 * returning the transaction under "transacao_pix".
 */
package br.com.ralratro.mbframeworkestacionamento;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;

import br.com.ralratro.mbframeworkestacionamento.util.EstacionamentoAnalytics;
import br.com.ralratro.mbframeworkestacionamento.util.EventBundleBuilder;
import br.com.ralratro.mbframeworkestacionamento.util.EventTracker;

public final class NeposConfirmListener implements DialogInterface.OnClickListener {
    public final PagarTicketPixNeposActivity activity;

    public NeposConfirmListener(PagarTicketPixNeposActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        // Uses the same category and item type as NeposCancelListener, so the two choices differ
        // in analytics only by the boolean flag.
        EventBundleBuilder bundleBuilder = EventTracker.buildChooseAlertOptionEvent(activity, R.string.mb_fb_cat_estacionamento, R.string.mb_fb_item_tipo_sair_pix, true, this.activity.transacao.media.mediaId, null, null, null, null);
        EventTracker.trackPaymentEvent(activity, bundleBuilder);

        EstacionamentoAnalytics.trackSimpleEvent(this.activity, this.activity.getString(R.string.mb_ga_pagar_estacionamento), this.activity.getString(R.string.mb_ga_escolher_opcao_sair), String.valueOf(this.activity.transacao.media.mediaId));

        // setResult must come before finish for the caller to receive it. The transaction object
        // is put as an extra, so it must be Parcelable or Serializable.
        this.activity.setResult(Activity.RESULT_CANCELED, new Intent().putExtra("transacao_pix", this.activity.transacao));
        this.activity.finish();
    }
}
