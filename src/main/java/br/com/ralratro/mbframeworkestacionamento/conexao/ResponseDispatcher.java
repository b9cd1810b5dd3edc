/*
 * Runs on the main thread after RequestTask finishes. It routes a 0 code to onSuccess and any
 * other code to onFailure, passing the request so the callback can read result, error and status.
 */
package br.com.ralratro.mbframeworkestacionamento.conexao;

public final class ResponseDispatcher implements Runnable {
    public final RequestTask task;

    public ResponseDispatcher(RequestTask task) {
        this.task = task;
    }

    @Override // java.lang.Runnable
    public final void run() {
        RequestTask requestTask = this.task;
        ApiRequest request = requestTask.request;
        Integer result = requestTask.resultCode;

        // A null callback, left by cancel or by the executor constructor, drops the outcome
        // without notice.
        if (request.callback != null) {
            if (result == 0) {
                request.callback.onSuccess(request);
            } else {
                request.callback.onFailure(request);
            }
        }
    }
}
