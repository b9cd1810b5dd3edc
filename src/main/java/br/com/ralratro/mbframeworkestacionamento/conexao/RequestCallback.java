package br.com.ralratro.mbframeworkestacionamento.conexao;

/**
 * Callback das requisições
 *
 */
public interface RequestCallback {
  /** chamado quando uma requisição é bem sucedida */
  void onSuccess (ApiRequest request);
  /** chamado quando uma requisição falha */
  void onFailure (ApiRequest request);
}
