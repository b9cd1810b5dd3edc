/*
 * Click handler for the Pix copy button. It swaps the button for a progress bar and processing
 * texts, logs the copy to both analytics channels, and then asks the fragment to copy the Pix
 * code.
 */
package br.com.ralratro.mbframeworkestacionamento;

import android.view.View;

import br.com.ralratro.mbframeworkestacionamento.util.EstacionamentoAnalytics;
import br.com.ralratro.mbframeworkestacionamento.util.EventBundleBuilder;
import br.com.ralratro.mbframeworkestacionamento.util.EventTracker;

public final class PagamentoPixCopyClickListener implements View.OnClickListener {
  public final PagamentoPixFragment fragment;

  public PagamentoPixCopyClickListener(PagamentoPixFragment fragment) {
    this.fragment = fragment;
  }

  @Override
  public void onClick(View v) {
    // Once the view is GONE it can no longer be tapped, so this handler cannot run again while the
    // copy is in progress.
    fragment.copyButtonView.setVisibility(View.GONE);
    fragment.progressBar.setVisibility(View.VISIBLE);
    fragment.tituloView.setText(R.string.mb_processando_pagamento);
    fragment.valorView.setText(R.string.mb_aguarde_processando_pagamento);

    // The promotion id is null when the ticket has no promotion, and the coupon id is null when no
    // WPS coupon is applied. The plate-used flag is the inverse of consultaPlacaManual: a manual
    // lookup logs the no string, and any other lookup logs yes.
    EventTracker.trackPaymentEvent(fragment.requireContext(), new EventBundleBuilder(R.string.mb_fb_cat_estacionamento, fragment.requireContext(), "copiar_item")
        .withItemType(R.string.mb_fb_item_tipo_pix)
        .withTicket(fragment.ticket.ticketNumber)
        .withOptionalPromotionId(fragment.ticket.promotion != null ? String.valueOf(fragment.ticket.promotion.getIdPromocao()) : null)
        .withCouponId(MBFrameworkEstacionamento.getInstance(fragment.requireContext()).getCupomEstacionamentoWPSAplicado() != null ? MBFrameworkEstacionamento.getInstance(fragment.requireContext()).getCupomEstacionamentoWPSAplicado().getIdCupom() : null)
        .withPlate(MBFrameworkEstacionamento.getInstance(fragment.requireContext()).getPlaca())
        .withPlateUsed(MBFrameworkEstacionamento.getInstance(fragment.requireContext()).consultaPlacaManual() ? fragment.getString(R.string.mb_fb_nao) : fragment.getString(R.string.mb_fb_sim)));
    // Unlike the event above, this call formats the promotion id through PromocaoWPSFormatter
    // instead of String.valueOf, and it passes a null label.
    EstacionamentoAnalytics.trackEventWithDetails(fragment.requireContext(), fragment.getString(R.string.mb_ga_pagar_estacionamento),
        fragment.getString(R.string.mb_ga_copiar_codigo_pix), null, "" + fragment.ticket.ticketNumber, MBFrameworkEstacionamento.getInstance(fragment.requireContext()).consultaPlacaManual() ? fragment.getString(R.string.mb_fb_nao) : fragment.getString(R.string.mb_fb_sim),
        MBFrameworkEstacionamento.getInstance(fragment.requireContext()).getPlaca(),
        fragment.ticket.promotion != null ? PromocaoWPSFormatter.formatarIdPromocao(fragment.ticket.promotion, new StringBuilder("")) : null);
    fragment.copiarCodigoPix();
  }
}
