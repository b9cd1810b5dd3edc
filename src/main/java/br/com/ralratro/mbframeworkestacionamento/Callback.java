package br.com.ralratro.mbframeworkestacionamento;

/**
 * Handed to the iniciar... methods of MBFrameworkEstacionamento. onError receives the reason a
 * start was refused (CallbackErrorUtil, EstacionamentoConexaoListener).
 */
public interface Callback {
    void onSuccess();

    void onError(Exception e);
}
