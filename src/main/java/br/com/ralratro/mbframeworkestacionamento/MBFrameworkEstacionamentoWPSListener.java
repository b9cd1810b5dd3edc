package br.com.ralratro.mbframeworkestacionamento;

import android.app.Activity;
import android.content.Context;

import br.com.ralratro.mbframeworkestacionamento.modelo.MBCupomEstacionamentoWPS;
import br.com.ralratro.mbframeworkestacionamento.modelo.MBMeioPagamento;

import java.util.ArrayList;
import java.util.Date;

/**
 * Host-app callbacks for WPS payments, card registration, ticket lookup and Pix requests. Methods
 * with a body are optional: the receipt hook, the exemption-table check, the banner text and the
 * nota fiscal sender. All others must be implemented. Monetary values documented as centavos are
 * ints in cents, so amount 2000 is 20,00. tempoPermanencia is in minutes. cuponsDisponiveis
 * supplies the coupon list the payment uses, so it is asked for data rather than notified.
 */
public interface MBFrameworkEstacionamentoWPSListener {

    /**
     * Método que será chamado quando o ticket WPS
     * for pago.
     *
     * @param idTransacao - id da transação da concessionária
     * @param numeroTransacao - id da transação WPS
     * @param nsu - nsu da transação
     * @param valor - valor em centavos
     * @param concessionaria - id da concessionária
     * @param ticket - número do ticket
     * @param placa - placa do veículo
     * @param autenticacaoTransacao - autenticação da transação
     * @param paymentId - Identificador da transação WPS
     * @param nfe - Nota fiscal
     * @param paymentStatus - Status da transação
     * @param status - Status do pagamento
     * @param paymentType - Tipo de origem do pagamento
     */
    void sucessoAoRealizarPagamento(String idTransacao, String numeroTransacao, String nsu, int valor, int concessionaria, String ticket, String placa, String autenticacaoTransacao, String paymentId, String nfe, int cnpj, String paymentStatus, String status, int paymentDate, MBMeioPagamento.MBTipoPagamento paymentType);

    /**
     * Método que será chamado quando houver erros ao realizar o pagamento de um ticket WPS
     *
     * @param error O código de erro WPS
     * @param message Descrição do erro
     * @param placa O número da placa
     * @param ticket O número do ticket
     * @param valorTicket O valor do ticket
     * @param paymentType O Tipo de Origem do Pagamento
     */
    void erroAoRealizarPagamento(String error, String message, String placa, String ticket, int valorTicket, MBMeioPagamento.MBTipoPagamento paymentType);

    /**
     * Método que será chamado depois de digitar o número do cartão
     * e o MB Framework para verificar se o número do cartão está correto.
     *
     * @param cartaoMascarado - número do cartão mascarado
     * @param bandeira - bandeira do cartão ex: VISA, MASTERCARD, ELO, HIPERCARD, AMEX, etc
     * @param autenticacaoDTO - autenticação do cartão
     * */
    void cartaoGravadoComBandeira(String cartaoMascarado, String bandeira, String autenticacaoDTO);

    /**
     * Método que será chamado quando o comprovante estiver disponível no
     * dispositivo para compartilhar/imprimir
     * */
    default void sucessoAoExibirComprovante(Activity activity) {}

    /**
     * @param domainId - ID da Concessionária
     */
    String podePagarTicket(Context context, String domainId, String placa, MBMeioPagamento.MBTipoPagamento origem);

    /**
     * Indica se o pagamento com isenção deve ser realizado na nova tabela
     *
     * @param ticketNumber - Número do ticket
     * @param numeroPlaca - Número da placa do carro
     * @param descontoList - lista de CIP que foram aplicados
     */
    default boolean deveRealizarPagamentoComIsencaoNaNovaTabela(String ticketNumber,int cupomId, int tabelaId, String numeroPlaca, String descontoList) {
        // Unless overridden, the exemption payment never uses the new table. descontoList arrives
        // as one String, not a list.
        return false;
    }

    /**
     * Retorna a lista de cupons que serão usados no pagamento
     *
     * @return Lista de cupons
     * */
    ArrayList<MBCupomEstacionamentoWPS> cuponsDisponiveis(Context context);

    /**
     * Método que será chamado quando houver erros na consulta
     *
     * @param error - código de erro
     * @param message - mensagem de erro
     * @param ticket - número do ticket
     * @param placa - placa do veículo
     */
    void erroAoRealizarConsulta(String error, String message, String ticket, String placa);

    /**
     * Método que será chamado quando o pagamento for solicitado com sucesso pela Api
     * @param uuid - ID Interno da Transação
     * @param tid - ID do PIx
     * @param nsu - NSU do PIX
     * @param domainId - Concessionária
     * @param entranceDate - Data de Entrada do Ticket
     * @param paymentDate - Data de Pagamento
     * @param amount - valor em centavos
     * @param qrPix - número do codigo do qrpix
     * @param numeroTicket - Número do ticket
     * @param tempoPermanencia - Tempo de Estadia em minutos
     * @param status - código do status do pix
     * */
    void sucessoAoSolicitarPagamentoPixDoTicket(String uuid, String tid, String nsu, String domainId, Date entranceDate, Date paymentDate, int amount, String qrPix, String numeroTicket, int tempoPermanencia, int status);

    /**
     * Erro ao solicitar pagamento Pix
     *
     * @param error   - erro da api
     * @param message - mensagem de erro
     * @param placa   - número da placa do veículo
     * @param ticket  - número do ticket
     */
    void erroAoSolicitarPagamentoPixDoTicket(String error, String message, String placa, String ticket);

    /**
     * Retorna texto para ser usando na exibição do alerta da implementação
     * do Banner: Promoções Disponiveis
     *
     * @param ticket - número do ticket
     * @param version - versão do layout
     * @param placa - Placa do veículo
     * @return Texto para ser exibido
     *
     * */
    default String textoBannerPromocoesDisponiveis(String ticket, int version, String placa) {
        // Returns empty text unless overridden. Unlike the LinkC variant, this one also receives a
        // layout version, so text can differ per layout.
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
    default String envioNotaFiscal(Context activity, String placa, int numeroNota, int codigoConcessionaria, String transacaoID) {
        // The default returns an empty string. numeroNota is an int here, and transacaoID
        // identifies the payment.
        return "";
    }
}
