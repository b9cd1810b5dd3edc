/*
 * Dialog button handler that removes the applied WPS coupon from the shared framework instance and
 * hides the fragment's applied-coupon layout. requireView throws if the fragment has no view when
 * the button is clicked.
 */
package br.com.ralratro.mbframeworkestacionamento;

import android.content.DialogInterface;
import android.view.View;

import androidx.constraintlayout.widget.ConstraintLayout;

public final class RemoverCupomDialogListener implements DialogInterface.OnClickListener {
  public final TicketLookupFragment fragment;

  public RemoverCupomDialogListener(TicketLookupFragment fragment) {
    this.fragment = fragment;
  }

  @Override
  public void onClick(DialogInterface dialog, int which) {
    MBFrameworkEstacionamento.getInstance(fragment.requireContext()).setCupomEstacionamentoWPSAplicado(null);
    ConstraintLayout layoutCupomAplicado = fragment.requireView().findViewById(R.id.layout_cupom_aplicado);
    layoutCupomAplicado.setVisibility(View.GONE);
  }
}
