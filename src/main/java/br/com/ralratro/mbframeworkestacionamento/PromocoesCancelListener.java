/*
 * On dialog cancel, cancels the promotions activity's open connection and sets the field to null,
 * so no stale connection reference is left behind.
 */
package br.com.ralratro.mbframeworkestacionamento;

import android.content.DialogInterface;

public final class PromocoesCancelListener implements DialogInterface.OnCancelListener {
    public final ListarPromocoesEstacionamentoLinkcActivity activity;

    public PromocoesCancelListener(ListarPromocoesEstacionamentoLinkcActivity listarPromocoesEstacionamentoLinkcActivity) {
        activity = listarPromocoesEstacionamentoLinkcActivity;
    }

    @Override
    public final void onCancel(DialogInterface dialogInterface) {
        if (activity.connection != null) {
            activity.connection.cancel();
            // Clearing the field means a second cancel finds null and does nothing.
            activity.connection = null;
        }
    }
}
