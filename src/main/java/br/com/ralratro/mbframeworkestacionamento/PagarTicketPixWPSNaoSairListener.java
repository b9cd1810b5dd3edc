/*
 * Handles the "don't leave" choice on the Pix payment screen's confirm dialog. It logs the choice
 * to both trackers with the ticket, promotion, applied coupon and plate, then only closes the
 * dialog, leaving the payment screen and its transaction as they were.
 */
package br.com.ralratro.mbframeworkestacionamento;

import android.content.DialogInterface;

import br.com.ralratro.mbframeworkestacionamento.util.EstacionamentoAnalytics;
import br.com.ralratro.mbframeworkestacionamento.util.EventTracker;

public final class PagarTicketPixWPSNaoSairListener implements DialogInterface.OnClickListener
{
    public final PagarTicketPixWPSActivity activity;

    public PagarTicketPixWPSNaoSairListener(PagarTicketPixWPSActivity activity)
    {
        this.activity = activity;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which)
    {
        // false marks the stay choice; the leave listener sends true with otherwise the same
        // arguments. The promotion and coupon ids are null when none is applied. The last argument
        // inverts consultaPlacaManual: a manually entered plate gives mb_fb_nao, otherwise
        // mb_fb_sim.
        EventTracker.trackPaymentEvent(activity,
                                       EventTracker.buildChooseAlertOptionEvent(activity,
                                                                                R.string.mb_fb_cat_estacionamento,
                                                                                R.string.mb_fb_item_tipo_sair_pix,
                                                                                false,
                                                                                activity.transacao.ticket.ticketNumber,
                                                                                (null != activity.transacao.ticket.promotion ? String.valueOf(activity.transacao.ticket.promotion.getIdPromocao()) : null),
                                                                                (null != MBFrameworkEstacionamento.getInstance(activity).getCupomEstacionamentoWPSAplicado() ? MBFrameworkEstacionamento.getInstance(activity).getCupomEstacionamentoWPSAplicado().getIdCupom() : null),
                                                                                MBFrameworkEstacionamento.getInstance(activity).getPlaca(),
                                                                                activity.getString((MBFrameworkEstacionamento.getInstance(activity).consultaPlacaManual() ? R.string.mb_fb_nao : R.string.mb_fb_sim))));

        // The label is null and the same inverted plate flag is sent as text. The promotion id is
        // formatted only when the ticket has a promotion; for example, id 7 gives "7", otherwise
        // null.
        EstacionamentoAnalytics.trackEventWithDetails(activity, 
                activity.getString(R.string.mb_ga_pagar_estacionamento), 
                activity.getString(R.string.mb_ga_escolher_opcao_nao_sair), 
                 null,  "" + activity.transacao.ticket.ticketNumber, 
                "" + (MBFrameworkEstacionamento.getInstance(activity).consultaPlacaManual() ? activity.getString(R.string.mb_fb_nao) : activity.getString(R.string.mb_fb_sim)), 
                MBFrameworkEstacionamento.getInstance(activity).getPlaca(),
                (activity.transacao.ticket.promotion != null ? PromocaoWPSFormatter.formatarIdPromocao(activity.transacao.ticket.promotion, new StringBuilder("")) : null));

        // Only the confirm dialog is dismissed; the activity is not finished and no result is set.
        activity.confirmDialog.dismiss();
    }
}
