/*
 * Puts a request's outcome in slot 0 of an array the caller supplies: the AuthToken on success, or
 * an empty token with expiry 0 on failure.
 */
package br.com.ralratro.mbframeworkestacionamento.conexao;

public final class RespostaHolder implements RequestCallback {
    public final AuthToken[] resultados;

    public RespostaHolder(AuthToken[] resultados) {
        this.resultados = resultados;
    }

    @Override
    public final void onSuccess(ApiRequest request) {
        resultados[0] = (AuthToken) request.result;
    }

    @Override
    public final void onFailure(ApiRequest request) {
        resultados[0] = new AuthToken(null, 0L);
    }
}
