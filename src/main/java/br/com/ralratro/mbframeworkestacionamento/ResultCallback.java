package br.com.ralratro.mbframeworkestacionamento;

/**
 * Implemented by the activity that shows CodigoSegurancaDialogFragment; called when a valid code
 * was typed (codigoDigitado).
 */
public interface ResultCallback {
    void onResult(CodigoSegurancaDialogFragment dialog);
}
