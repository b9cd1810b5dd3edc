/*
 * Dialog button handler that applies the receipt discount on the promotion screen. It logs the
 * choice to two analytics channels and closes the dialog. It then clears the activity's pending
 * message and hands the activity's ticket back to the caller with RESULT_OK before finishing.
 */
package br.com.ralratro.mbframeworkestacionamento;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;

import br.com.ralratro.mbframeworkestacionamento.modelo.ParkingPermanence;
import br.com.ralratro.mbframeworkestacionamento.util.EstacionamentoAnalytics;
import br.com.ralratro.mbframeworkestacionamento.util.EventBundleBuilder;
import br.com.ralratro.mbframeworkestacionamento.util.EventTracker;

public final class AplicarDescontoDialogListener implements DialogInterface.OnClickListener {
  public final PromocaoEstacionamentoLinkcActivity activity;

  public AplicarDescontoDialogListener(PromocaoEstacionamentoLinkcActivity activity) {
    this.activity = activity;
  }

  @Override
  public void onClick(DialogInterface dialog, int which) {
    // Both tracking calls dereference activity.promotion and activity.ticket, so both must be set
    // before this button can be clicked.
    EventTracker.trackPaymentEvent(activity, new EventBundleBuilder(R.string.mb_fb_cat_desconto_estacionamento, activity, "aplicar_desconto")
        .withItemType(R.string.mb_fb_item_tipo_desconto_nota_fiscal)
        .withOptionalPromotionId(String.valueOf(activity.promotion.getIdPromocao()))
        .withTicket(activity.ticket.ticket));
    EstacionamentoAnalytics.trackEventWithDetails(activity, activity.getString(R.string.mb_ga_promocao),
        activity.getString(R.string.mb_ga_aplicar_desconto_cupom_fiscal), activity.promotion.getTitulo(),
        activity.ticket.ticket, "", MBFrameworkEstacionamento.getInstance(activity).getPlaca(), activity.promotion.getIdPromocao() + "");
    dialog.dismiss();
    activity.message = null;
    ParkingPermanence ticket = activity.ticket;
    Intent data = new Intent();
    // The caller receives the ticket under the key ticketLinkc. setResult must run before finish
    // for the result to reach the caller.
    data.putExtra("ticketLinkc", ticket);
    activity.setResult(Activity.RESULT_OK, data);
    activity.finish();
  }
}
