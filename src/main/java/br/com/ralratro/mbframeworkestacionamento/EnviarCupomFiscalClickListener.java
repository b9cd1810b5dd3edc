/*
 * Click handler for sending a fiscal receipt on the promotion screen. It records two analytics
 * events and then calls startLoading on the activity. Both events read the activity's promocao and
 * ticket, so a click before those are set throws a NullPointerException.
 */
package br.com.ralratro.mbframeworkestacionamento;

import android.view.View;

import br.com.ralratro.mbframeworkestacionamento.util.EstacionamentoAnalytics;
import br.com.ralratro.mbframeworkestacionamento.util.EventBundleBuilder;
import br.com.ralratro.mbframeworkestacionamento.util.EventTracker;

public final class EnviarCupomFiscalClickListener implements View.OnClickListener {

    public final PromocaoEstacionamentoWPSActivity activity;

    public EnviarCupomFiscalClickListener(PromocaoEstacionamentoWPSActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        // Payment event 'enviar_item' is typed as a fiscal receipt and carries the promotion id as
        // text plus the ticket number.
        EventTracker.trackPaymentEvent(activity, new EventBundleBuilder(R.string.mb_fb_cat_desconto_estacionamento, activity, "enviar_item")
            .withItemType(R.string.mb_fb_item_tipo_nota_fiscal)
            .withPromotionId(String.valueOf(activity.promocao.getIdPromocao()))
            .withTicket(activity.ticket.ticketNumber)
        );
        // The detailed event passes an empty string in the slot after the ticket number, and the
        // promotion id formatted into a new empty builder.
        EstacionamentoAnalytics.trackEventWithDetails(activity,
                activity.getString(R.string.mb_ga_promocao),
                activity.getString(R.string.mb_ga_enviar_cupom_fiscal),
                activity.promocao.getTitulo(),
                activity.ticket.ticketNumber, "",
                MBFrameworkEstacionamento.getInstance(activity).getPlaca(),
                PromocaoWPSFormatter.formatarIdPromocao(activity.promocao, new StringBuilder(""))
        );
        activity.startLoading();
    }
}
