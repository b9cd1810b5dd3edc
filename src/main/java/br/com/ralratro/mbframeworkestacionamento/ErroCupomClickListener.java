/*
 * Click handler that shows a coupon error. It logs a 'ver_item' payment event and a detailed
 * analytics event, both built from the stored descricao and the activity's ticket, then calls
 * showError with the same text.
 */
package br.com.ralratro.mbframeworkestacionamento;

import android.view.View;

import br.com.ralratro.mbframeworkestacionamento.util.EstacionamentoAnalytics;
import br.com.ralratro.mbframeworkestacionamento.util.EventBundleBuilder;
import br.com.ralratro.mbframeworkestacionamento.util.EventTracker;

public final class ErroCupomClickListener implements View.OnClickListener {

    /**
     * The error text serves as the event message, the analytics label and the text passed to
     * showError.
     */
    public final String descricao;
    public final PagarTicketWPSActivity activity;

    public ErroCupomClickListener(PagarTicketWPSActivity activity, String descricao) {
        this.descricao = descricao;
        this.activity = activity;
    }

    @Override
    public void onClick(View view) {
        EventTracker.trackPaymentEvent(activity, new EventBundleBuilder(R.string.mb_fb_cat_estacionamento, activity, "ver_item")
                .withItemType(R.string.mb_fb_item_tipo_erro_cupom)
                .withTicket(activity.ticket.ticketNumber)
                .withMessage(descricao)
                .withOptionalPromotionId(activity.ticket.promotion != null ? String.valueOf(activity.ticket.promotion.getIdPromocao()) : null)
                .withCouponId(MBFrameworkEstacionamento.getInstance(activity).getCupomEstacionamentoWPSAplicado() != null ? MBFrameworkEstacionamento.getInstance(activity).getCupomEstacionamentoWPSAplicado().getIdCupom() : null)
                .withPlateUsed(MBFrameworkEstacionamento.getInstance(activity).consultaPlacaManual() ? activity.getString(R.string.mb_fb_nao) : activity.getString(R.string.mb_fb_sim))
        );
        EstacionamentoAnalytics.trackEventWithDetails(activity,
                activity.getString(R.string.mb_ga_pagar_estacionamento),
                activity.getString(R.string.mb_ga_exibir_detalhe_erro_cupom_estacionamento),
                descricao, "" + activity.ticket.ticketNumber,
                MBFrameworkEstacionamento.getInstance(activity).consultaPlacaManual() ? activity.getString(R.string.mb_fb_nao) : activity.getString(R.string.mb_fb_sim),
                null, null);
        activity.showError(activity, descricao);
    }
}
