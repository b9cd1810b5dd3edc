/*
 * Click handler for the pending-Pix alert. It records the choice not to proceed with the pending
 * Pix payment in both event trackers, then closes the activity's alert dialog.
 */
package br.com.ralratro.mbframeworkestacionamento;

import android.content.DialogInterface;

import br.com.ralratro.mbframeworkestacionamento.util.EventTracker;
import br.com.ralratro.mbframeworkestacionamento.util.EstacionamentoAnalytics;

public final class PixPendenteDialogListener implements DialogInterface.OnClickListener {

    public final PagarTicketWPSCallback holder;

    public PixPendenteDialogListener(PagarTicketWPSCallback holder) {
        this.holder = holder;
    }

    /**
     * The button index is ignored, so any button routed here does the same thing;
     * holder.activity.ticket must be non-null because its number is read without a check.
     */
    public final void onClick(DialogInterface dialog, int which) {

        // Event fields are the ticket number, promotion id and applied coupon id (each null when
        // absent), plate, and mb_fb_nao for a manually entered plate or mb_fb_sim otherwise.
        EventTracker.trackPaymentEvent(holder.activity, EventTracker.buildChooseAlertOptionEvent(holder.activity, R.string.mb_fb_cat_estacionamento,
                R.string.mb_fb_item_tipo_prosseguir_pagamento_pix_pendente, false, holder.activity.ticket.ticketNumber, holder.activity.ticket.promotion != null ? String.valueOf(holder.activity.ticket.promotion.getIdPromocao()) : null,
                MBFrameworkEstacionamento.getInstance(holder.activity).getCupomEstacionamentoWPSAplicado() != null ? MBFrameworkEstacionamento.getInstance(holder.activity).getCupomEstacionamentoWPSAplicado().getIdCupom() : null, MBFrameworkEstacionamento.getInstance(holder.activity).getPlaca(), holder.activity.getString(MBFrameworkEstacionamento.getInstance(holder.activity).consultaPlacaManual() ? R.string.mb_fb_nao : R.string.mb_fb_sim)));

        EstacionamentoAnalytics.trackEventWithDetails(holder.activity, holder.activity.getString(R.string.mb_ga_pagar_estacionamento), holder.activity.getString(R.string.mb_ga_escolher_opcao_nao_prosseguir_pix_pendente), null, "" + holder.activity.ticket.ticketNumber,
                holder.activity.getString(MBFrameworkEstacionamento.getInstance(holder.activity).consultaPlacaManual() ? R.string.mb_fb_nao : R.string.mb_fb_sim),
                MBFrameworkEstacionamento.getInstance(holder.activity).getPlaca(), holder.activity.ticket.promotion != null ? PromocaoWPSFormatter.formatarIdPromocao(holder.activity.ticket.promotion, new StringBuilder("")) : null);
        // Closes the dialog held in dialogoAlerta, not the one passed to onClick, after both
        // events are sent.
        holder.activity.dialogoAlerta.dismiss();
    }
}
