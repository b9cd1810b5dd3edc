/*
 * Wraps the message in an IllegalArgumentException and passes it to the callback's onError instead
 * of throwing it.
 */
package br.com.ralratro.mbframeworkestacionamento;

public abstract class CallbackErrorUtil {
  public static void notifyError(String mensagem, Callback callback) {
    Exception throwable = new IllegalArgumentException(mensagem);
    callback.onError(throwable);
  }
}
