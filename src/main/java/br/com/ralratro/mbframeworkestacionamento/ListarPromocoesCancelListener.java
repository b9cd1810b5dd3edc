/*
 * When the promotions dialog is cancelled, stops the activity's pending request, if there is one,
 * and clears the reference to it.
 */
package br.com.ralratro.mbframeworkestacionamento;

import android.content.DialogInterface;

public final class ListarPromocoesCancelListener implements DialogInterface.OnCancelListener
{
    public final ListarPromocoesEstacionamentoWPSActivity activity;

    public ListarPromocoesCancelListener(ListarPromocoesEstacionamentoWPSActivity activity)
    {
        this.activity = activity;
    }

    @Override
    public final void onCancel(DialogInterface dialog)
    {
        if(null != activity.connection)
        {
            activity.connection.cancel();
            // Clearing the field makes a second cancel a no-op and shows later code that no
            // request is pending.
            activity.connection = null;
        }
    }
}
