/*
 * Dialog button handler that only asks the activity to look up the ticket again through
 * consultarTicket; the dialog and button arguments are ignored.
 */
package br.com.ralratro.mbframeworkestacionamento;

import android.content.DialogInterface;

public final class PagarTicketNeposDismissListener implements DialogInterface.OnClickListener {
  public final PagarTicketNeposActivity activity;

  public PagarTicketNeposDismissListener(PagarTicketNeposActivity activity) {
    this.activity = activity;
  }

  @Override
  public void onClick(DialogInterface dialog, int id) {
    activity.consultarTicket();
  }
}
