/*
 * Picasso load callback for a promotion image. Both outcomes hide the progress bar, and a failed
 * load also hides the image wrapper so that no empty image area stays on screen.
 */
package br.com.ralratro.mbframeworkestacionamento;

import android.view.View;
import android.widget.ProgressBar;

import com.squareup.picasso.Callback;

public final class PromocaoImagemCallback implements Callback {
    public final ProgressBar progressBar;
    public final PromocaoEstacionamentoWPSActivity activity;

    public PromocaoImagemCallback(PromocaoEstacionamentoWPSActivity activity, ProgressBar progressBar) {
        this.activity = activity;
        this.progressBar = progressBar;
    }

    @Override
    public void onSuccess() {
        progressBar.setVisibility(View.GONE);
    }

    @Override
    public void onError(Exception e) {
        progressBar.setVisibility(View.GONE);
        activity.findViewById(R.id.promocao_estacionamento_wrapper_img).setVisibility(View.GONE);
    }
}
