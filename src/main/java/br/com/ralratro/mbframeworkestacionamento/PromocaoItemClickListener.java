/*
 * Handles a tap on a promotion in the promotions list of
 * `ListarPromocoesEstacionamentoLinkcActivity`. It looks up the tapped promotion, logs the
 * selection along with the activity's ticket number and the framework's plate, and opens the
 * promotion screen with that promotion and ticket. The list activity gets the answer under request
 * code 101.
 */
package br.com.ralratro.mbframeworkestacionamento;

import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;

import br.com.ralratro.mbframeworkestacionamento.modelo.PromocaoEstacionamentoLinkc;
import br.com.ralratro.mbframeworkestacionamento.util.EstacionamentoAnalytics;
import br.com.ralratro.mbframeworkestacionamento.util.EventBundleBuilder;
import br.com.ralratro.mbframeworkestacionamento.util.EventTracker;

public final class PromocaoItemClickListener implements AdapterView.OnItemClickListener {
    public final ListarPromocoesEstacionamentoLinkcActivity activity;

    public PromocaoItemClickListener(ListarPromocoesEstacionamentoLinkcActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onItemClick(AdapterView parent, View view, int position, long id) {
        // The tap position indexes the adapter's `items` directly, so the list and the adapter
        // must stay in the same order.
        PromocaoEstacionamentoLinkc promocao = (PromocaoEstacionamentoLinkc) this.activity.adapter.items.get(position);
        String idPromocao = String.valueOf(promocao.getIdPromocao());
        String numeroTicket = this.activity.ticket.ticket;
        EventTracker.trackPaymentEvent(this.activity, new EventBundleBuilder(R.string.mb_fb_cat_desconto_estacionamento, this.activity, "aplicar_desconto").withItemType(R.string.mb_fb_item_tipo_desconto_simples).withPromotionId(idPromocao).withTicket(numeroTicket));
        // This event combines the promotion title, the ticket number, the plate from the framework
        // instance, and the promotion id as text.
        EstacionamentoAnalytics.trackEventWithDetails(this.activity, this.activity.getString(R.string.mb_ga_promocoes), this.activity.getString(R.string.mb_ga_selecionou_desconto_estacionamento), promocao.getTitulo(), this.activity.ticket.ticket, "", MBFrameworkEstacionamento.getInstance(this.activity).getPlaca(), "" + promocao.getIdPromocao());
        Intent intent = new Intent(this.activity, PromocaoEstacionamentoLinkcActivity.class);
        intent.putExtra("promocaoEstacionamentoLinkc", promocao);
        intent.putExtra("ticketLinkc", this.activity.ticket);
        // The result comes back to the list activity under request code 101.
        this.activity.startActivityForResult(intent, 101);
    }
}
