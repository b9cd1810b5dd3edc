/*
 * Turns a tap into a yes/no alert built on the activity and kept in its dialog field. Only the
 * positive button is given LimparDadosClickListener; the negative button goes to
 * NoOpDialogClickListener.
 */
package br.com.ralratro.mbframeworkestacionamento;

import android.view.View;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;

/**
 * "Remover desconto" asks for confirmation; yes (LimparDadosClickListener) queries the ticket again
 * without the promotion.
 */
public final class PagarTicketLinkcClickListener implements View.OnClickListener {
    public final PagarTicketLinkcActivity activity;

    public PagarTicketLinkcClickListener(PagarTicketLinkcActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        // show() returns the dialog it opened, and it is stored in activity.dialog, replacing any
        // dialog held there before.
        activity.dialog = new MaterialAlertDialogBuilder(activity)
                .setTitle(R.string.mb_atencao)
                .setMessage(R.string.mb_acao_remover_desconto)
                .setPositiveButton(R.string.mb_sim, new LimparDadosClickListener(activity))
                .setNegativeButton(R.string.mb_nao, new NoOpDialogClickListener())
                .show();
    }
}
