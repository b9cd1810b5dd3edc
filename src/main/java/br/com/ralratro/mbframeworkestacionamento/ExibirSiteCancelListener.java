/*
 * Cancel handler that clears the site activity's cardRegistrationPending flag and starts its
 * pollTimer, so the pending state can be raised again later.
 */
package br.com.ralratro.mbframeworkestacionamento;

import android.content.DialogInterface;

public final class ExibirSiteCancelListener implements DialogInterface.OnCancelListener {
    public final ExibirSiteNeposActivity activity;

    public ExibirSiteCancelListener(ExibirSiteNeposActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        this.activity.cardRegistrationPending = false;
        this.activity.pollTimer.start();
    }
}
