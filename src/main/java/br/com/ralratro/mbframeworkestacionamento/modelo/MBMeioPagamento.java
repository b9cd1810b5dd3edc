/*
 * Pairs a display name with a payment type, either card or PIX.
 */
package br.com.ralratro.mbframeworkestacionamento.modelo;

public class MBMeioPagamento {

    private MBTipoPagamento tipo;
    private String nome;

    public MBMeioPagamento(String nome, MBTipoPagamento tipo) {
        this.nome = nome;
        this.tipo = tipo;
    }

    public String getNome() {
        return this.nome;
    }

    public MBTipoPagamento getTipo() {
        return this.tipo;
    }

    public void setNome(String nome) {
        this.nome = nome;
    }

    public void setTipo(MBTipoPagamento tipo) {
        this.tipo = tipo;
    }


    /**
     * The only two payment kinds modelled here are card and PIX.
     */
    public enum MBTipoPagamento {
        MBTipoPagamentoCartao,
        MBTipoPagamentoPix
    }
}
