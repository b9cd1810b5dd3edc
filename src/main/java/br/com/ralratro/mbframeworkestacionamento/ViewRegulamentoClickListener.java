/*
 * Click handler that logs a terms view to both analytics channels. It then opens
 * ExibirSiteActivity with the promotion's regulamento as the url extra and the regulation
 * action-bar title.
 */
package br.com.ralratro.mbframeworkestacionamento;

import android.content.Intent;
import android.view.View;

import br.com.ralratro.mbframeworkestacionamento.util.EstacionamentoAnalytics;
import br.com.ralratro.mbframeworkestacionamento.util.EventBundleBuilder;
import br.com.ralratro.mbframeworkestacionamento.util.EventTracker;

public final class ViewRegulamentoClickListener implements View.OnClickListener {
  public final PromocaoEstacionamentoLinkcActivity activity;

  public ViewRegulamentoClickListener(PromocaoEstacionamentoLinkcActivity promocao) {
    this.activity = promocao;
  }

  @Override
  public void onClick(View v) {
    // Unlike the discount and receipt events, this event sets no item type.
    EventTracker.trackPaymentEvent(activity, new EventBundleBuilder(R.string.mb_fb_cat_desconto_estacionamento, activity, "exibir_termos")
        .withOptionalPromotionId(String.valueOf(activity.promotion.getIdPromocao()))
        .withTicket(activity.ticket.ticket));
    EstacionamentoAnalytics.trackEventWithDetails(activity, activity.getString(R.string.mb_ga_promocao),
        activity.getString(R.string.mb_ga_ver_regulamento), null,
        activity.ticket.ticket, "", MBFrameworkEstacionamento.getInstance(activity).getPlaca(), activity.promotion.getIdPromocao() + "");
    // The regulamento value goes into the url extra without any check for null or empty text.
    String regulamento = activity.promotion.getRegulamento();
    Intent intent = new Intent(activity, ExibirSiteActivity.class);
    intent.putExtra("url", regulamento);
    intent.putExtra("titulo", activity.getString(R.string.mb_actionbar_regulamento));
    activity.startActivity(intent);
  }
}
