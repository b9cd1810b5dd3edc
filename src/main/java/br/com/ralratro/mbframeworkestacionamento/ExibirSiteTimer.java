/*
 * One-shot countdown that does nothing per tick and, when it ends, sets cardRegistrationPending on
 * its activity.
 */
package br.com.ralratro.mbframeworkestacionamento;

import android.os.CountDownTimer;

public final class ExibirSiteTimer extends CountDownTimer {
    public final ExibirSiteNeposActivity activity;

    public ExibirSiteTimer(ExibirSiteNeposActivity activity) {
        // Both total and interval are 5000 ms, so the only effect is onFinish, five seconds after
        // start.
        super(5 * 1000, 5 * 1000);
        this.activity = activity;
    }

    @Override
    public void onTick(long millisUntilFinished) {}

    @Override
    public void onFinish() {
        activity.cardRegistrationPending = true;
    }
}
