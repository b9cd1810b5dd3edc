/*
 * Holds a garage's settings: id, gateway URL and password, API key id, tracking id, name and a
 * plate-lookup flag. The request classes read the password to sign calls and the API key id for
 * the PIX endpoint.
 */
package br.com.ralratro.mbframeworkestacionamento.modelo;

public class MBGaragemWPS {

	private int garagemId;
	private String urlGateway;
	private String senhaGateway;
	private String trackingId;
	private String nome;
	private int apiKeyId;
	private boolean deveHabilitarConsultaPlaca;

	public MBGaragemWPS(int garagemId, String urlGateway, String senhaGateway,
						int apiKeyId, String trackingId, String nome) {
		// The plate-lookup flag defaults to false; note the argument order puts apiKeyId before
		// trackingId.
		this(garagemId, urlGateway, senhaGateway, apiKeyId, trackingId, nome, false);
	}

	public MBGaragemWPS(int garagemId, String urlGateway, String senhaGateway,
						int apiKeyId, String trackingId, String nome, boolean deveHabilitarConsultaPlaca) {
		this.garagemId = garagemId;
		this.urlGateway = urlGateway;
		this.senhaGateway = senhaGateway;
		this.trackingId = trackingId;
		this.apiKeyId = apiKeyId;
		this.nome = nome;
		this.deveHabilitarConsultaPlaca = deveHabilitarConsultaPlaca;
	}

	public int getApiKeyId() {
		return this.apiKeyId;
	}

	public boolean getDeveHabilitarConsultaPlaca() {
		return this.deveHabilitarConsultaPlaca;
	}

	public int getGaragemId() {
		return garagemId;
	}

	public String getNome() {
		return nome;
	}

	public String getSenhaGateway() {
		return senhaGateway;
	}

	public String getTrackingId() {
		return trackingId;
	}

	public String getUrlGateway() {
		return urlGateway;
	}

	/**
	 * The PIX request reads apiKeyId once, in its constructor, so a later change only affects
	 * requests built afterwards.
	 */
	public void setApiKeyId(int apiKeyId) {
		this.apiKeyId = apiKeyId;
	}

	public void setDeveHabilitarConsultaPlaca(boolean deveHabilitarConsultaPlaca) {
		this.deveHabilitarConsultaPlaca = deveHabilitarConsultaPlaca;
	}

	public void setNome(String nome) {
		this.nome = nome;
	}

}
