/*
 * Handles the "leave" choice on the Pix payment screen's confirm dialog. It logs the choice to
 * both trackers with the ticket, promotion, applied coupon and plate. It then finishes the
 * activity with RESULT_CANCELED, returning a null receipt and the current transaction to the
 * caller.
 */
package br.com.ralratro.mbframeworkestacionamento;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Parcelable;

import br.com.ralratro.mbframeworkestacionamento.util.EstacionamentoAnalytics;
import br.com.ralratro.mbframeworkestacionamento.util.EventTracker;

public final class PagarTicketPixWPSSairListener implements DialogInterface.OnClickListener
{
    public final PagarTicketPixWPSActivity activity;

    public PagarTicketPixWPSSairListener(PagarTicketPixWPSActivity activity)
    {
        this.activity = activity;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which)
    {
        // true marks the leave choice. The promotion and coupon ids are null when none is applied.
        // The last argument is mb_fb_nao for a manually entered plate and mb_fb_sim otherwise.
        EventTracker.trackPaymentEvent(activity,
                                       EventTracker.buildChooseAlertOptionEvent(activity,
                                                                                R.string.mb_fb_cat_estacionamento,
                                                                                R.string.mb_fb_item_tipo_sair_pix,
                                                                                true,
                                                                                activity.transacao.ticket.ticketNumber,
                                                                                (null != activity.transacao.ticket.promotion ? String.valueOf(activity.transacao.ticket.promotion.getIdPromocao()) : null),
                                                                                (null != MBFrameworkEstacionamento.getInstance(activity).getCupomEstacionamentoWPSAplicado() ? MBFrameworkEstacionamento.getInstance(activity).getCupomEstacionamentoWPSAplicado().getIdCupom() : null),
                                                                                MBFrameworkEstacionamento.getInstance(activity).getPlaca(),
                                                                                activity.getString((MBFrameworkEstacionamento.getInstance(activity).consultaPlacaManual() ? R.string.mb_fb_nao : R.string.mb_fb_sim))));

        // The label is null, and the promotion id is sent as plain text only when the ticket has a
        // promotion; for example, id 7 gives "7".
        EstacionamentoAnalytics.trackEventWithDetails(activity, 
                activity.getString(R.string.mb_ga_pagar_estacionamento), 
                activity.getString(R.string.mb_ga_escolher_opcao_sair), 
                null,  "" + activity.transacao.ticket.ticketNumber, 
                "" + (MBFrameworkEstacionamento.getInstance(activity).consultaPlacaManual() ? activity.getString(R.string.mb_fb_nao) : activity.getString(R.string.mb_fb_sim)), 
                MBFrameworkEstacionamento.getInstance(activity).getPlaca(),
                (activity.transacao.ticket.promotion != null ? PromocaoWPSFormatter.formatarIdPromocao(activity.transacao.ticket.promotion, new StringBuilder("")) : null));

        Intent intent = new Intent();
        // The cast selects the Parcelable overload of putExtra, since a bare null matches several
        // overloads and would not compile; the extra itself is null.
        intent.putExtra("recibo", (Parcelable) null);
        intent.putExtra("transacao_pix", activity.transacao);
        // setResult comes before finish so the caller receives RESULT_CANCELED together with this
        // intent.
        activity.setResult(Activity.RESULT_CANCELED, intent);
        activity.finish();
    }
}
