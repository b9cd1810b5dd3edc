/*
 * Handles the cancel-discount dialog button. It logs the cancel action with both analytics
 * helpers, removes the discount from the activity's current ticket in place, and closes the
 * dialog. Unlike the apply listener, it neither sets a result nor finishes the activity, so the
 * user stays on the promotion screen with the changed ticket.
 */
package br.com.ralratro.mbframeworkestacionamento;

import android.content.DialogInterface;

import java.util.ArrayList;

import br.com.ralratro.mbframeworkestacionamento.modelo.ParkingTicket2;
import br.com.ralratro.mbframeworkestacionamento.util.EstacionamentoAnalytics;
import br.com.ralratro.mbframeworkestacionamento.util.EventBundleBuilder;
import br.com.ralratro.mbframeworkestacionamento.util.EventTracker;

public final class CancelarDescontoClickListener implements DialogInterface.OnClickListener {
    public final PromocaoEstacionamentoWPSActivity activity;

    public CancelarDescontoClickListener(PromocaoEstacionamentoWPSActivity promocaoEstacionamentoWPSActivity) {
        this.activity = promocaoEstacionamentoWPSActivity;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int i) {
        EventTracker.trackPaymentEvent(this.activity, new EventBundleBuilder(R.string.mb_fb_cat_desconto_estacionamento, this.activity, "cancelar_desconto").withItemType(R.string.mb_fb_item_tipo_nota_fiscal).withPromotionId(String.valueOf(this.activity.promocao.getIdPromocao())).withTicket(this.activity.ticket.ticketNumber));
        EstacionamentoAnalytics.trackEventWithDetails(this.activity, this.activity.getString(R.string.mb_ga_promocao), this.activity.getString(R.string.mb_ga_cancelar_desconto_cupom_fiscal), this.activity.promocao.getTitulo(), this.activity.ticket.ticketNumber, "", MBFrameworkEstacionamento.getInstance(this.activity).getPlaca(), PromocaoWPSFormatter.formatarIdPromocao(this.activity.promocao, new StringBuilder("")));
        // The earlier error is dropped along with the discount, so none is kept for the next
        // attempt.
        this.activity.previousError = null;
        ParkingTicket2 parkingTicket2 = this.activity.ticket;
        // The discount is zeroed and notes gets a new empty list on the same ParkingTicket2 the
        // activity holds, so later reads of activity.ticket see no discount and no notes.
        parkingTicket2.discountValue = 0;
        parkingTicket2.notes = new ArrayList<>();
        dialogInterface.dismiss();
    }
}
