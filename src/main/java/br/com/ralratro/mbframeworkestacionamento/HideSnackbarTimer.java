package br.com.ralratro.mbframeworkestacionamento;

import android.os.CountDownTimer;

/**
 * Countdown that the card registration page restarts on each resume and stops on pause. The page
 * shows no hint to hide, so it ends without further work.
 */
public final class HideSnackbarTimer extends CountDownTimer {
    public final ExibirSiteNeposActivity activity;

    public HideSnackbarTimer(ExibirSiteNeposActivity activity) {
        super(5000L, 5000L);
        this.activity = activity;
    }

    @Override
    public void onTick(long millisUntilFinished) {
    }

    @Override
    public void onFinish() {
    }
}
