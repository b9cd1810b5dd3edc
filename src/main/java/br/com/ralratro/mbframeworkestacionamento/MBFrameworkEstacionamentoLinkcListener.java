package br.com.ralratro.mbframeworkestacionamento;

import android.app.Activity;
import android.content.Context;

/**
 * Host-app callbacks for LinkC payment, ticket lookup, card registration and receipt display. Only
 * the banner text and the nota fiscal methods have defaults. Every other method must be
 * implemented. tempoPermanencia is in minutes, e.g. 90 means an hour and a half.
 */
public interface MBFrameworkEstacionamentoLinkcListener {

    /**
     * Método que será chamado quando o ticket LinkC
     * for pago.
     * 
     * @param idTransacao - id da transação da concessionária
     * @param numeroTransacao - id da transação LinkC
     * @param ticket - número do ticket
     * @param placa - placa do veículo
     * @param tempoPermanencia - Tempo de permanencia em minutos
     * @param cartaoMascarado - número do cartão mascarado. Ex: **** **** **** ****
     * @param receipt - comprovante
     * @param tipoTransacao - Tipo de transacao do LinkC
     */
    void sucessoAoRealizarPagamentoLinkcDoTicket(String idTransacao, String numeroTransacao, String ticket, String placa, int tempoPermanencia, String cartaoMascarado, String receipt, int tipoTransacao);

    /**
     * Método que será chamado quando houver erros ao realizar o pagamento de um ticket LinkC
     *
     * @param numeroErroLinkC - código de erro LinkC
     * @param message - mensagem de erro
     * */
    void erroAoRealizarPagamentoLinkcDoTicket(String numeroErroLinkC, String message);

    /**
     * Método que será chamado quando houver erros ao realizar a consulta de um ticket LinkC
     *
     * @param code - código de erro
     * @param message - mensagem de erro
     * */
    void erroAoRealizarConsultaLinkcDoTicket(String code, String message);

    /**
     * Método que será chamado depois de digitar o número do cartão
     * e o MB Framework para verificar se o número do cartão está correto.
     *
     * @param cartaoMascarado - número do cartão mascarado
     * @param bandeira - bandeira do cartaoLinkc ex: VISA, MASTERCARD, ELO, HIPERCARD, AMEX, etc
     * */
    void cartaoLinkcGravadoComBandeira(String cartaoMascarado, String bandeira);

    /**
     * Método que será chamado quando o comprovante estiver disponível no
     * dispositivo para compartilhar/imprimir
     * */
    void sucessoAoExibirComprovanteLinkc(Activity activity);

    /**
     * @param domainId - ID da Concessionária
     */
    String podePagarTicketLinkc(Context context, String domainId);

    /**
     * Retorna texto para ser usando na exibição do alerta da implementação
     * do Banner: Promoções Disponiveis
     *
     * @param ticket - número do ticket
     * @param placa - Placa do veículo
     * @return Texto para ser exibido
     */
    default String textoBannerPromocoesDisponiveis(String ticket, String placa) {
        // Unless overridden, this returns empty text for every ticket and plate.
        return "";
    }

    /**
     * Envio Nota Fiscal para o Backend
     *
     * @param activity - contexto usado para exibir o alert
     * @param placa - placa usada para enviar para o backend
     * @param numeroNota - número da nota
     * @param codigoConcessionaria - código da concessionária
     */
    default String envioNotaFiscal(Context activity, String placa, String numeroNota, int codigoConcessionaria) {
        // The default does nothing with its arguments and returns an empty string. Here numeroNota
        // is a String, while the WPS listener takes an int plus a transaction ID.
        return "";
    }
}
