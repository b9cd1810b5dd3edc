/*
 * Exception that carries a negative status code and a message for display, built either from a
 * Context or from a given message. Codes from -400 to -502 mirror HTTP statuses negated. Codes
 * from -800 down are local conditions such as cancellation, no network, and JSON or cache errors.
 */
package br.com.ralratro.mbleitornf.conexao;

import android.content.Context;

import br.com.ralratro.mbleitornf.R;

public class MBLErroConexaoException extends Exception
{
    private static final long serialVersionUID = -5906234780520755884L;

    /**
     * HTTP-derived codes are the response status negated, for example 404 becomes -404.
     */
    public static final int    NAO_AUTORIZADO         = -401;
    public static final int    ERRO_FORBIDDEN         = -403;
    public static final int    NAO_ENCONTRADO         = -404;
    public static final int    SOLICITACAO_INVALIDA   = -400;
    public static final int    NAO_FOI_POSSIVEL_CRIAR = -409;
    public static final int    CLIENTE_JA_CADASTRADO  = -423;
    public static final int    ERRO_VALIDACAO         = -422;
    public static final int    ERRO_SERVIDOR          = -500;
    public static final int    GATEWAY_INVALIDO       = -502;
    public static final int    SEM_INTERNET           = -1000;
    public static final int    ERRO_JSON              = -1001;
    public static final int    ERRO_CACHE             = -1002;
    public static final int    ERRO_APLICAR_DESCONTO  = -1003;
    public static final int    CONEXAO_CANCELADA      = -800;
    private int    status;
    private String mensagem;

    /**
     * The message comes from resources, so it is the same generic text for every status.
     */
    public MBLErroConexaoException (Context context, int status)
    {
        this.status = status;
        this.mensagem = getMensagemErro(context, status);
    }

    /**
     * Always returns the unexpected-error string; the status passed in does not change the result.
     */
    private String getMensagemErro (Context context, int erro)
    {
        int res = R.string.mbl_erro_conexao_inesperado;

        return context.getResources().getString(res);
    }

    /**
     * Never returns null; an absent message becomes "".
     */
    public String getMensagem ()
    {
        if (this.mensagem != null)
        {
            return this.mensagem;
        }

        return "";
    }

    public int getStatus ()
    {
        return this.status;
    }

    /**
     * Keeps the given message as it is, for errors whose text comes from the server.
     */
    public MBLErroConexaoException (int status, String mensagem)
    {
        this.status = status;
        this.mensagem = mensagem;
    }

}
