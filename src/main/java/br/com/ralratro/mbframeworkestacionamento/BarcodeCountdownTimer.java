package br.com.ralratro.mbframeworkestacionamento;

import android.os.CountDownTimer;

/**
 * Started at the first detection: once it ends, detections are accepted (finished), so a code is
 * taken only after the camera has settled on it for a moment.
 */
public final class BarcodeCountdownTimer extends CountDownTimer {
    public final BarcodeActivity activity;

    public BarcodeCountdownTimer(BarcodeActivity activity) {
        super(1000L, 1000L);
        this.activity = activity;
    }

    @Override
    public void onTick(long millisUntilFinished) {
    }

    @Override
    public void onFinish() {
        activity.finished = true;
    }
}
