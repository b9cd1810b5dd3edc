/*
 * Dialog button handler that finishes the given ExibirSiteNeposActivity without setting a result
 * of its own, whichever button was pressed.
 */
package br.com.ralratro.mbframeworkestacionamento;

import android.content.DialogInterface;

public final class FecharSiteNeposListener implements DialogInterface.OnClickListener {

    public final ExibirSiteNeposActivity activity;

    public FecharSiteNeposListener(final ExibirSiteNeposActivity activity) {
        super();
        this.activity = activity;
    }

    @Override
    public void onClick(final DialogInterface dialog, final int id) {
        activity.finish();
    }
}
