/*
 * Handles the positive button of the send dialog on the promotion screen. Both analytics events
 * are tagged with the promotion id and the ticket number taken from the activity.
 */
package br.com.ralratro.mbframeworkestacionamento;

import android.content.DialogInterface;

import br.com.ralratro.mbframeworkestacionamento.util.EstacionamentoAnalytics;
import br.com.ralratro.mbframeworkestacionamento.util.EventBundleBuilder;
import br.com.ralratro.mbframeworkestacionamento.util.EventTracker;

/**
 * Confirms sending the fiscal receipt, logs it, then starts loading the next receipt (startLoading).
 */
public final class EnviarCupomFiscalDialogListener implements DialogInterface.OnClickListener {
  public final PromocaoEstacionamentoLinkcActivity activity;

  public EnviarCupomFiscalDialogListener(PromocaoEstacionamentoLinkcActivity activity) {
    this.activity = activity;
  }

  @Override
  public void onClick(DialogInterface dialog, int which) {
    // This event shares its category and item type with the cancel handler; only the event name
    // enviar_item tells the two apart.
    EventTracker.trackPaymentEvent(activity, new EventBundleBuilder(R.string.mb_fb_cat_desconto_estacionamento, activity, "enviar_item")
        .withItemType(R.string.mb_fb_item_tipo_nota_fiscal)
        .withOptionalPromotionId(String.valueOf(activity.promotion.getIdPromocao()))
        .withTicket(activity.ticket.ticket));
    // activity.promotion and activity.ticket are dereferenced here and above, so both must be
    // non-null.
    EstacionamentoAnalytics.trackEventWithDetails(activity, activity.getString(R.string.mb_ga_promocao),
        activity.getString(R.string.mb_ga_enviar_cupom_fiscal), activity.promotion.getTitulo(),
        activity.ticket.ticket, "", MBFrameworkEstacionamento.getInstance(activity).getPlaca(), activity.promotion.getIdPromocao() + "");
    dialog.dismiss();
    // The message is cleared before startLoading reads the next receipt.
    activity.message = null;
    activity.startLoading();
  }
}
