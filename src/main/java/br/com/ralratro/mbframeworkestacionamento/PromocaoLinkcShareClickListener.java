/*
 * On a tap of the send button, logs the sending of the fiscal receipt for the promotion to both
 * trackers, then asks the activity to start loading.
 */
package br.com.ralratro.mbframeworkestacionamento;

import android.view.View;

import br.com.ralratro.mbframeworkestacionamento.util.EstacionamentoAnalytics;
import br.com.ralratro.mbframeworkestacionamento.util.EventBundleBuilder;
import br.com.ralratro.mbframeworkestacionamento.util.EventTracker;

public final class PromocaoLinkcShareClickListener implements View.OnClickListener
{
    public final PromocaoEstacionamentoLinkcActivity activity;

    public PromocaoLinkcShareClickListener(PromocaoEstacionamentoLinkcActivity activity)
    {
        this.activity = activity;
    }

    @Override
    public final void onClick(View v)
    {
        // Both trackers receive the ticket number, ticket.ticket.
        EventTracker.trackPaymentEvent(activity, new EventBundleBuilder(R.string.mb_fb_cat_desconto_estacionamento, activity, "enviar_item")
                .withItemType(R.string.mb_fb_item_tipo_nota_fiscal)
                .withPromotionId(String.valueOf(activity.promotion.getIdPromocao()))
                .withTicket(activity.ticket.ticket));

        // The promotion title fills the label and the id goes last as text, so 15 becomes "15".
        // The third text argument is empty.
        EstacionamentoAnalytics.trackEventWithDetails(activity,
            activity.getString(R.string.mb_ga_promocao),
            activity.getString(R.string.mb_ga_enviar_cupom_fiscal),
            activity.promotion.getTitulo(),
            activity.ticket.ticket,
            "",
            MBFrameworkEstacionamento.getInstance(activity).getPlaca(),
            activity.promotion.getIdPromocao() + "");

        // Both events are logged before startLoading runs, so they are recorded whatever the
        // loading then does.
        activity.startLoading();
    }
}
