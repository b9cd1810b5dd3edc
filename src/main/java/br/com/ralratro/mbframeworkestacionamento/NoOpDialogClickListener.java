/*
 * Dialog button listener with an empty body, for buttons whose only effect is the dialog's own
 * dismissal.
 */
package br.com.ralratro.mbframeworkestacionamento;

import android.content.DialogInterface;

public final class NoOpDialogClickListener implements DialogInterface.OnClickListener
{
    @Override
    public final void onClick(DialogInterface dialogInterface, int which)
    {
    }
}
