/*
 * Dialog button handler that cancels the receipt discount. It logs the cancellation to both
 * analytics channels, resets the ticket's promotion state in place and closes the dialog, leaving
 * the activity open.
 */
package br.com.ralratro.mbframeworkestacionamento;

import android.content.DialogInterface;

import java.util.ArrayList;

import br.com.ralratro.mbframeworkestacionamento.util.EstacionamentoAnalytics;
import br.com.ralratro.mbframeworkestacionamento.util.EventBundleBuilder;
import br.com.ralratro.mbframeworkestacionamento.util.EventTracker;

public final class CancelarDescontoDialogListener implements DialogInterface.OnClickListener {
  public final PromocaoEstacionamentoLinkcActivity activity;

  public CancelarDescontoDialogListener(PromocaoEstacionamentoLinkcActivity activity) {
    this.activity = activity;
  }

  @Override
  public void onClick(DialogInterface dialog, int which) {
    EventTracker.trackPaymentEvent(activity, new EventBundleBuilder(R.string.mb_fb_cat_desconto_estacionamento, activity, "cancelar_desconto")
        .withItemType(R.string.mb_fb_item_tipo_nota_fiscal)
        .withOptionalPromotionId(String.valueOf(activity.promotion.getIdPromocao()))
        .withTicket(activity.ticket.ticket));
    EstacionamentoAnalytics.trackEventWithDetails(activity, activity.getString(R.string.mb_ga_promocao),
        activity.getString(R.string.mb_ga_cancelar_desconto_cupom_fiscal), activity.promotion.getTitulo(),
        activity.ticket.ticket, "", MBFrameworkEstacionamento.getInstance(activity).getPlaca(), activity.promotion.getIdPromocao() + "");
    activity.message = null;
    // The ticket object is changed rather than replaced, so every holder of activity.ticket sees
    // promotionActive false and an empty notes list.
    activity.ticket.promotionActive = false;
    // A new list is assigned instead of clearing the old one, so any other reference to the
    // previous list keeps its contents.
    activity.ticket.notes = new ArrayList<>();
    // Unlike sending the receipt, this does not call startLoading after dismissing.
    dialog.dismiss();
  }
}
