/*
 * Handles the confirm-discount dialog button. It logs the apply-discount action with both
 * analytics helpers, closes the dialog, and finishes the promotion activity, returning the current
 * ticket to the caller. Both tracking calls read the activity's promocao and ticket, so both must
 * be set before the dialog can be clicked.
 */
package br.com.ralratro.mbframeworkestacionamento;

import android.content.DialogInterface;
import android.content.Intent;

import br.com.ralratro.mbframeworkestacionamento.modelo.ParkingTicket2;
import br.com.ralratro.mbframeworkestacionamento.util.EstacionamentoAnalytics;
import br.com.ralratro.mbframeworkestacionamento.util.EventBundleBuilder;
import br.com.ralratro.mbframeworkestacionamento.util.EventTracker;

public final class AplicarDescontoClickListener implements DialogInterface.OnClickListener {
    public final PromocaoEstacionamentoWPSActivity activity;

    public AplicarDescontoClickListener(PromocaoEstacionamentoWPSActivity promocaoEstacionamentoWPSActivity) {
        this.activity = promocaoEstacionamentoWPSActivity;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int i) {
        EventTracker.trackPaymentEvent(this.activity, new EventBundleBuilder(R.string.mb_fb_cat_desconto_estacionamento, this.activity, "aplicar_desconto").withItemType(R.string.mb_fb_item_tipo_desconto_nota_fiscal).withPromotionId(String.valueOf(this.activity.promocao.getIdPromocao())).withTicket(this.activity.ticket.ticketNumber));
        EstacionamentoAnalytics.trackEventWithDetails(this.activity, this.activity.getString(R.string.mb_ga_promocao), this.activity.getString(R.string.mb_ga_aplicar_desconto_cupom_fiscal), this.activity.promocao.getTitulo(), this.activity.ticket.ticketNumber, "", MBFrameworkEstacionamento.getInstance(this.activity).getPlaca(), PromocaoWPSFormatter.formatarIdPromocao(this.activity.promocao, new StringBuilder("")));
        // The dialog is dismissed before the activity finishes so its window is not left attached
        // to a closing activity.
        dialogInterface.dismiss();
        // This clears any error kept from an earlier attempt before the result is returned.
        this.activity.previousError = null;
        ParkingTicket2 parkingTicket2 = this.activity.ticket;
        Intent intent = new Intent();
        intent.putExtra("ticket", parkingTicket2);
        // -1 is Activity.RESULT_OK, and the caller reads the ticket back from the "ticket" extra.
        this.activity.setResult(-1, intent);
        this.activity.finish();
    }
}
