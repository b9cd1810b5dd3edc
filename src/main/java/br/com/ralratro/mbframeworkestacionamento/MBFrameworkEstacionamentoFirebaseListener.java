package br.com.ralratro.mbframeworkestacionamento;

import android.os.Bundle;

/**
 * Implemented by the host app to receive the SDK's screen views and events in the Firebase form
 * (util/EventTracker).
 */
public interface MBFrameworkEstacionamentoFirebaseListener {
    void exibiuTela(String tela);

    void realizouEvento(String evento, Bundle params);
}
