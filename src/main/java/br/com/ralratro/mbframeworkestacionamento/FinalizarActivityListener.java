/*
 * Dialog button handler that finishes the given PagarTicketLinkcActivity, ignoring which button
 * was pressed and setting no result of its own.
 */
package br.com.ralratro.mbframeworkestacionamento;

import android.content.DialogInterface;

public final class FinalizarActivityListener implements DialogInterface.OnClickListener {
    public final PagarTicketLinkcActivity activity;

    public FinalizarActivityListener(final PagarTicketLinkcActivity activity) {
        super();
        this.activity = activity;
    }

    @Override()
    public void onClick(final DialogInterface dialog, final int id) {
        activity.finish();
    }
}
