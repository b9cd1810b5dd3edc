/*
 * Picasso callback for the coupon image that hides the progress bar once loading ends either way.
 * On failure it also hides the image wrapper so no empty frame stays on screen.
 */
package br.com.ralratro.mbframeworkestacionamento;

import android.view.View;
import android.widget.ProgressBar;

import com.squareup.picasso.Callback;

public final class CupomImageCallback implements Callback {
    public final VerCupomActivity activity;
    public final ProgressBar progressBar;

    public CupomImageCallback(VerCupomActivity activity, ProgressBar progressBar) {
        this.activity = activity;
        this.progressBar = progressBar;
    }

    @Override
    public final void onSuccess() {
        progressBar.setVisibility(View.GONE);
    }

    @Override
    public final void onError(Exception e) {
        progressBar.setVisibility(View.GONE);
        // The wrapper is looked up in the activity's current layout by id, so that view must exist
        // there or findViewById returns null.
        activity.findViewById(R.id.cupom_estacionamento_wrapper_img).setVisibility(
                View.GONE);
    }
}
