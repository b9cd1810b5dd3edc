package br.com.ralratro.mbframeworkestacionamento;

import android.app.Activity;
import android.content.Context;

import br.com.ralratro.mbframeworkestacionamento.modelo.MBMeioPagamento;

import java.util.Date;

/**
 * Host-app callbacks for Nepos payments. Only erroAoGravarCartaoNepos has a default, and it does
 * nothing; every other method must be implemented. The solicitar callbacks report that a payment
 * was requested, while the realizar callbacks report the outcome of the payment itself. valor is
 * in cents, so 1250 means 12,50. tempoPermanencia is in minutes. Every payment callback also
 * receives the MBTipoPagamento, so one implementation can tell the payment types apart.
 */
public interface MBFrameworkEstacionamentoNeposListener {

    /**
     * Método que será chamado quando o ticket Nepos
     * for pago.
     * 
     * @param idTransacao - id da transação da concessionária
     * @param numeroTransacao - id da transação Nepos
     * @param valor - valor em centavos
     * @param ticket - número do ticket
     * @param placa - placa do veículo
     * @param autenticacaoTransacao - autenticação da transação
     * @param info - informações da transação
     * @param numeroProposta - número de proposta da transação
     * @param tipoPagamento - tipo do meio de pagamento
     */
    void sucessoAoRealizarPagamentoNepos(String idTransacao, String numeroTransacao, int valor, String ticket, String placa, String autenticacaoTransacao, String info, String numeroProposta, MBMeioPagamento.MBTipoPagamento tipoPagamento);

    /**
     * Método que será chamado quando houver erros ao realizar o pagamento de um ticket Nepos
     * */
    void erroAoRealizarPagamentoNepos(String numeroErroLinkC, String message, String ticket, MBMeioPagamento.MBTipoPagamento tipoPagamento);

    /**
     * Método que será chamado depois de digitar o número do cartão
     * e o MB Framework para verificar se o número do cartão está correto.
     *
     * @param cartaoMascarado - número do cartão mascarado
     * @param bandeira - bandeira do cartão ex: VISA, MASTERCARD, ELO, HIPERCARD, AMEX, etc
     * */
    void cartaoNeposGravadoComBandeira(String cartaoMascarado, String bandeira);

    /**
     * Método que será chamado quando o comprovante estiver disponível no
     * dispositivo para compartilhar/imprimir
     * */
    void sucessoAoExibirComprovante(Activity activity);

    /**
     * @param domainId - ID da Concessionária
     */
    String podePagarTicketNepos(Context context, String domainId, MBMeioPagamento.MBTipoPagamento origem);

    /**
     * Método que será chamado quando o cartao nao for cadastrado com sucesso
     */
    default void erroAoGravarCartaoNepos() {

    }

    /**
     * Método que será chamado caso nao seja possivel solicitar o pagamento do ticket pelo Nepos
     *
     * @param numeroErroLinkC - erro da api
     * @param msgErro - mensagem de erro
     * @param numeroTicket - número do ticket
     * @param meioPagamento - meio de pagamento
     * */
    void erroAoSolicitarPagamentoNepos(String numeroErroLinkC, String msgErro, String numeroTicket, MBMeioPagamento.MBTipoPagamento meioPagamento);

    /**
     * Método que será chamado quando o pagamento for solicitado com sucesso pela Api no Nepos
     *
     * @param idTransacao - Id da transação
     * @param numeroTransacao - Número da transação
     * @param numeroTicket - número do ticket
     * @param tempoPermanencia - Tempo de permanencia em minutos
     * @param dataVencimento - Data de vencimento
     * @param meioPagamento - Meio de Pagamento
     * */
    void sucessoAoSolicitarPagamentoNepos(String idTransacao, String numeroTransacao, String numeroTicket, int tempoPermanencia, Date dataVencimento, MBMeioPagamento.MBTipoPagamento meioPagamento);

    /**
     * Erro ao realizar consulta
     *
     * @param code    - código de erro
     * @param message - mensagem de erro
     */
    void erroAoRealizarConsultaNepos(String code, String message);

}
