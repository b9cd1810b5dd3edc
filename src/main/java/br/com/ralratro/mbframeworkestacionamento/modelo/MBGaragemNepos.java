/*
 * Holds a garage's gateway URL, parking id, aggregator parking id, tracking id, name and receipt
 * day limit. Three constructors fill it, and the shorter ones apply defaults for the aggregator id
 * and the limit. Only the aggregator id can change after construction.
 */
package br.com.ralratro.mbframeworkestacionamento.modelo;

public class MBGaragemNepos {

	private String urlGateway;
	private String idEstacionamento;
	private String agregadorIdEstacionamento;
	private String trackingId;
	private String nomeGaragem;
	private int limiteDiasComprovantes;

	public MBGaragemNepos(String urlGateway, String idEstacionamento,
						  String trackingId, String nomeGaragem) {
		this.urlGateway = urlGateway;
		this.idEstacionamento = idEstacionamento;
		// Without an explicit aggregator id, it mirrors idEstacionamento until
		// setAgregadorIdEstacionamento replaces it.
		this.agregadorIdEstacionamento = idEstacionamento;
		this.trackingId = trackingId;
		this.nomeGaragem = nomeGaragem;
		// 360 is the day limit used when the caller gives none.
		this.limiteDiasComprovantes = 360;
	}

	public MBGaragemNepos(String urlGateway, String idEstacionamento,
						  String trackingId, String nomeGaragem, int limiteDiasComprovantes) {
		this.urlGateway = urlGateway;
		this.idEstacionamento = idEstacionamento;
		this.agregadorIdEstacionamento = idEstacionamento;
		this.trackingId = trackingId;
		this.nomeGaragem = nomeGaragem;
		this.limiteDiasComprovantes = limiteDiasComprovantes;
	}

	/**
	 * The only constructor that lets the aggregator id differ from idEstacionamento.
	 */
	public MBGaragemNepos(String urlGateway, String idEstacionamento,
						  String trackingId, String nomeGaragem, int limiteDiasComprovantes, String agregadorIdEstacionamento) {
		this.urlGateway = urlGateway;
		this.idEstacionamento = idEstacionamento;
		this.agregadorIdEstacionamento = agregadorIdEstacionamento;
		this.trackingId = trackingId;
		this.nomeGaragem = nomeGaragem;
		this.limiteDiasComprovantes = limiteDiasComprovantes;
	}

	public String getAgregadorIdEstacionamento() {
		return agregadorIdEstacionamento;
	}

	public String getIdEstacionamento() {
		return idEstacionamento;
	}

	public int getLimiteDiasComprovantes() {
		return limiteDiasComprovantes;
	}

	public String getNomeGaragem() {
		return nomeGaragem;
	}

	public String getTrackingId() {
		return trackingId;
	}

	public String getUrlGateway() {
		return urlGateway;
	}

	/**
	 * Changes only the aggregator id; idEstacionamento keeps its constructed value.
	 */
	public void setAgregadorIdEstacionamento(String agregadorIdEstacionamento) {
		this.agregadorIdEstacionamento = agregadorIdEstacionamento;
	}

}
