/*
 * Runs on the request's executor: it calls the blocking processRequest, stores its 0 or -1 code,
 * then posts a ResponseDispatcher to the main-thread handler.
 */
package br.com.ralratro.mbframeworkestacionamento.conexao;

public final class RequestTask implements Runnable {
    public final ApiRequest request;
    public int resultCode;

    public RequestTask(ApiRequest request) {
        this.request = request;
    }

    @Override // java.lang.Runnable
    public final void run() {
        this.resultCode = this.request.processRequest();
        this.request.handler.post(new ResponseDispatcher(this));
    }
}
