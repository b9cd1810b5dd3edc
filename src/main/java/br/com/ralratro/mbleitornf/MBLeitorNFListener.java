/*
 * Callbacks to the host app; only completouLeituraComQrCode must be implemented, the others
 * default to doing nothing.
 */
package br.com.ralratro.mbleitornf;

public interface MBLeitorNFListener {

  void completouLeituraComQrCode(String urlPrincipal);

  default void registrouEvento(
      MBLeitorNF.TipoEvento tipoEvento, String errorMessage, String exception) {}

  default void cancelouLeituraComAcao(MBLeitorNF.TipoAcao action) {}
}
