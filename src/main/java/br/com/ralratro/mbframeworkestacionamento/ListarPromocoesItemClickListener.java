/*
 * Handles a tap on a promotion in the list. It logs the selection to both analytics trackers with
 * the promotion, ticket and plate. It then opens the promotion detail screen with the chosen
 * promotion and the activity's ticket, expecting a result back.
 */
package br.com.ralratro.mbframeworkestacionamento;

import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;

import br.com.ralratro.mbframeworkestacionamento.modelo.PromocaoEstacionamentoWPS;
import br.com.ralratro.mbframeworkestacionamento.util.EstacionamentoAnalytics;
import br.com.ralratro.mbframeworkestacionamento.util.EventBundleBuilder;
import br.com.ralratro.mbframeworkestacionamento.util.EventTracker;

public final class ListarPromocoesItemClickListener implements AdapterView.OnItemClickListener
{
    public final ListarPromocoesEstacionamentoWPSActivity activity;

    public ListarPromocoesItemClickListener(ListarPromocoesEstacionamentoWPSActivity activity)
    {
        this.activity = activity;
    }

    @Override
    public final void onItemClick(AdapterView<?> parent, View view, int position, long id)
    {
        // position indexes adapter.items directly, so the list on screen must match that list and
        // each entry must be a PromocaoEstacionamentoWPS.
        PromocaoEstacionamentoWPS promocao = (PromocaoEstacionamentoWPS) activity.adapter.items.get(position);

        EventTracker.trackPaymentEvent(activity, new EventBundleBuilder(R.string.mb_fb_cat_desconto_estacionamento, activity, "aplicar_desconto")
                .withItemType(R.string.mb_fb_item_tipo_desconto_simples)
                .withPromotionId(String.valueOf(promocao.getIdPromocao()))
                .withTicket(activity.ticket.ticketNumber));
        // The formatter gets an empty builder, so the last argument is just the promotion id as
        // text; for example, id 42 gives "42".
        EstacionamentoAnalytics.trackEventWithDetails(activity,
                activity.getString(R.string.mb_ga_promocoes),
                activity.getString(R.string.mb_ga_selecionou_desconto_estacionamento),
                promocao.getTitulo(), activity.ticket.ticketNumber,
                "",
                MBFrameworkEstacionamento.getInstance(activity).getPlaca(),
                PromocaoWPSFormatter.formatarIdPromocao(promocao, new StringBuilder("")));

        Intent resultadoIntent = new Intent(activity, PromocaoEstacionamentoWPSActivity.class);
        resultadoIntent.putExtra("promocaoEstacionamentoWPS", promocao);
        resultadoIntent.putExtra("ticket", activity.ticket);
        // The reply reaches the activity's onActivityResult tagged with request code 101, which is
        // how it is told apart from other screens.
        activity.startActivityForResult(resultadoIntent, 101);
    }
}
