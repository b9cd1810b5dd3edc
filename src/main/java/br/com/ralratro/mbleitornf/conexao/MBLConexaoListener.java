package br.com.ralratro.mbleitornf.conexao;

/** Told on the main thread how a connection ended; the connection holds its result or its error. */
public interface MBLConexaoListener {

  void conexaoRetornouComSucesso(MBLConexao conexao);

  void conexaoRetornouComErro(MBLConexao conexao);
}
