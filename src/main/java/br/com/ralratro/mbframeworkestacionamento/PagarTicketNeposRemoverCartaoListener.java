/*
 * Confirms removal of the saved card. It deletes the card stored for this client and parking
 * aggregator and reloads the activity's card data. It then switches the screen from the saved-card
 * panel back to the new-card form and logs the deletion to both trackers.
 */
package br.com.ralratro.mbframeworkestacionamento;

import android.content.DialogInterface;
import android.view.View;

import br.com.ralratro.mbframeworkestacionamento.util.CardUtils;
import br.com.ralratro.mbframeworkestacionamento.util.EstacionamentoAnalytics;
import br.com.ralratro.mbframeworkestacionamento.util.EventTracker;

public final class PagarTicketNeposRemoverCartaoListener implements DialogInterface.OnClickListener
{
    public final PagarTicketNeposActivity activity;

    public PagarTicketNeposRemoverCartaoListener(PagarTicketNeposActivity activity)
    {
        this.activity = activity;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which)
    {
        CardUtils.clearNeposCard(activity, String.valueOf(MBFrameworkEstacionamento.getInstance(activity).getCodigoCliente()), MBFrameworkEstacionamento.getInstance(activity).getMBGaragemNepos().getAgregadorIdEstacionamento());
        // The reload runs after the card is cleared, so the activity reads the storage with the
        // card already gone.
        activity.carregarDadosCartao();

        // The form and register sections are shown while the buttons row and saved-card panel are
        // hidden, leaving the screen ready for a new card.
        activity.layoutFormularioCartao.setVisibility(View.VISIBLE);
        activity.layoutBotoesFormulario.setVisibility(View.GONE);
        activity.layoutCadastrarCartao.setVisibility(View.VISIBLE);
        activity.layoutCartaoSalvo.setVisibility(View.GONE);

        EventTracker.trackPaymentEvent(activity, EventTracker.buildDeleteItemEvent(activity, R.string.mb_fb_cat_estacionamento, R.string.mb_fb_item_tipo_cartao_de_credito));
        EstacionamentoAnalytics.trackSimpleEvent(activity,
                activity.getString(R.string.mb_ga_pagar_estacionamento),
                activity.getString(R.string.mb_ga_cartao_credito_estacionamento_apagado),
                activity.ticket.mediaId + "");
    }
}
