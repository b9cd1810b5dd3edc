/*
 * Dialog button handler that ends the host activity with RESULT_CANCELED. The intent still carries
 * the receipt under recibo and the fragment's Pix transaction under transacao_pix.
 */
package br.com.ralratro.mbframeworkestacionamento;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;

import br.com.ralratro.mbframeworkestacionamento.modelo.ParkingTicket;

public final class ReciboResultListener implements DialogInterface.OnClickListener {
  public final PagamentoPixFragment fragment;
  public final ParkingTicket recibo;

  public ReciboResultListener(PagamentoPixFragment fragment, ParkingTicket recibo) {
    this.fragment = fragment;
    this.recibo = recibo;
  }

  @Override
  public void onClick(DialogInterface dialog, int which) {
    Intent intent = new Intent();
    intent.putExtra("recibo", recibo);
    intent.putExtra("transacao_pix", fragment.transacao);
    fragment.getActivity().setResult(Activity.RESULT_CANCELED, intent);
    fragment.getActivity().finish();
  }
}
