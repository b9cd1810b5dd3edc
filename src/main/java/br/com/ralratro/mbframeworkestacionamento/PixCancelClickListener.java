/*
 * On a click, returns RESULT_CANCELED to the fragment's activity with the fragment's Pix
 * transaction under "transacao_pix", then finishes that activity, so the caller still receives the
 * transaction.
 */
package br.com.ralratro.mbframeworkestacionamento;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;

public final class PixCancelClickListener implements DialogInterface.OnClickListener {
    public final PagarTicketPixNeposFragment owner;

    public PixCancelClickListener(PagarTicketPixNeposFragment fragment) {
        owner = fragment;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        Intent intent = new Intent();
        intent.putExtra("transacao_pix", owner.transacao);
        owner.requireActivity().setResult(Activity.RESULT_CANCELED, intent);
        owner.requireActivity().finish();
    }
}
