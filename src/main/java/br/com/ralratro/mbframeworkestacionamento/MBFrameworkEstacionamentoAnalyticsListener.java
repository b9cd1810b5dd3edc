package br.com.ralratro.mbframeworkestacionamento;

/**
 * Implemented by the host app to receive the SDK's screen and event reports. Every argument except
 * temPromocaoDisponivel is a String, including posicao and destaque. Implementations must parse
 * those themselves and handle absent values.
 */
public interface MBFrameworkEstacionamentoAnalyticsListener {

	/**
	 * Método que será chamado toda vez que uma tela for aberta no SDK e uma interação com uma View 
	 * 
	 * @param tela - Nome da tela do SDK visualizada
	 * @param temPromocaoDisponivel - Tela ticket possui promocao disponivel
	 * @param placaTicker - Placa do ticket
	 * @param finalCartaoCredito - Final do cartao de credito cadastrado no sistema
	 * @param bandeiraCartaoCredito - Bandeira do cartao de credito cadastrado no sistema
	 */
	void exibiuTela(String tela, boolean temPromocaoDisponivel, String placaTicker, String finalCartaoCredito, String bandeiraCartaoCredito);
	
	/**
	 * Método que será chamado toda vez que um evento (cadastrar cartao, fechar pela seta e etc) 
	 * seja realizado no SDK e uma interação com uma View
	 * 
	 * @param evento - Nome do evento
	 * @param finalCartaoCredito - Final do cartao de credito cadastrado no sistema
	 * @param bandeiraCartaoCredito - Bandeira do cartao de credito cadastrado no sistema
	 * @param temPromocaoDisponivel - Tela ticket possui promocao disponivel
	 * @param placa - Placa do ticket
	 * @param ticket - Numero do ticket da transacao referente a acao
	 * @param promocao - Promocao referente a acao
	 * @param posicao - Posicao em uma lista referente a acao
	 * @param destaque - Se a promocao esta em destaque ou nao referente a acao
	 */
	void realizouEvento(String evento, String finalCartaoCredito, String bandeiraCartaoCredito, boolean temPromocaoDisponivel, String placa, String ticket, String id, String promocao, String posicao, String destaque);
	
}
