/*
 * Click handler for a suggested-plate button. It copies the button's text into the fragment's
 * ticket input and puts the cursor at the end. It then logs the choice to both analytics channels
 * with the plate and any applied WPS coupon.
 */
package br.com.ralratro.mbframeworkestacionamento;

import android.view.View;
import android.widget.Button;

import br.com.ralratro.mbframeworkestacionamento.util.EstacionamentoAnalytics;
import br.com.ralratro.mbframeworkestacionamento.util.EventBundleBuilder;
import br.com.ralratro.mbframeworkestacionamento.util.EventTracker;

public final class PlacaSugeridaClickListener implements View.OnClickListener {
  public final TicketLookupFragment fragment;
  public final Button sugestaoButton;

  public PlacaSugeridaClickListener(TicketLookupFragment fragment, Button sugestaoButton) {
    this.fragment = fragment;
    this.sugestaoButton = sugestaoButton;
  }

  @Override
  public void onClick(View v) {
    fragment.ticketInput.setText(sugestaoButton.getText());
    fragment.ticketInput.setSelection(sugestaoButton.getText().length());

    // In this event the promotion id slot carries the coupon's getIdDescontoWps value. Both it and
    // the coupon id are null when no coupon is applied.
    EventTracker.trackPaymentEvent(fragment.requireContext(), new EventBundleBuilder(R.string.mb_fb_cat_estacionamento, fragment.requireContext(), "selecionou_placa_sugerida")
        .withOptionalPromotionId(MBFrameworkEstacionamento.getInstance(fragment.requireContext()).getCupomEstacionamentoWPSAplicado() != null ? MBFrameworkEstacionamento.getInstance(fragment.requireContext()).getCupomEstacionamentoWPSAplicado().getIdDescontoWps() + "" : null)
        .withCouponId(MBFrameworkEstacionamento.getInstance(fragment.requireContext()).getCupomEstacionamentoWPSAplicado() != null ? MBFrameworkEstacionamento.getInstance(fragment.requireContext()).getCupomEstacionamentoWPSAplicado().getIdCupom() : null)
        .withPlate(sugestaoButton.getText().toString()));
    // The chosen plate is passed as the sixth argument, with empty strings and nulls in the other
    // detail slots.
    EstacionamentoAnalytics.trackEventFull(fragment.requireContext(), fragment.getString(R.string.mb_ga_estacionamento), fragment.getString(R.string.mb_ga_selecionou_placa_sugerida), "", "", "", sugestaoButton.getText().toString(), null, null);
  }
}
