/*
 * Holds a garage's gateway URL, user, password, tracking id and name, set only through the
 * constructor, and derives a simplified garage key from the gateway user.
 */
package br.com.ralratro.mbframeworkestacionamento.modelo;

import br.com.ralratro.mbframeworkestacionamento.util.DocumentUtils;

public class MBGaragemLinkc {

    private String urlGateway;
    private String usuarioGateway;
    private String senhaGateway;
    private String trackingId;
    private String nomeGaragem;

    public MBGaragemLinkc(String urlGateway, String usuarioGateway,
                          String senhaGateway, String trackingId, String nomeGaragem) {
        this.urlGateway = urlGateway;
        this.usuarioGateway = usuarioGateway;
        this.senhaGateway = senhaGateway;
        this.trackingId = trackingId;
        this.nomeGaragem = nomeGaragem;
    }

    /**
     * Takes the user part before the first "@" and appends the SHA-1 hex of the whole user, so
     * "user@host" gives "user_" plus the hash of "user@host"; a user with no "@" keeps its whole
     * text as the prefix.
     */
    public String getGaragemSimplificada() {
        String[] usuarioPartido = this.getUsuarioGateway().split("@");
        return usuarioPartido[0] + "_" + DocumentUtils.sha1Hex(this
                .getUsuarioGateway());
    }

    public String getNomeGaragem() {
        return nomeGaragem;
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

    public String getUsuarioGateway() {
        return usuarioGateway;
    }

}
