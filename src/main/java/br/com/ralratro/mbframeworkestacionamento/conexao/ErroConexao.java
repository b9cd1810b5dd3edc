/*
 * Carries a connection failure as a checked exception holding a numeric code and a message. The
 * message is either passed in directly or looked up in the string resources by code through
 * getMensagemPorCodigo, which the request classes use when they reject a response.
 */
package br.com.ralratro.mbframeworkestacionamento.conexao;

import android.content.Context;

import br.com.ralratro.mbframeworkestacionamento.R;

public final class ErroConexao extends Exception {
    public final int codigo;
    public final String mensagem;

    public final String getMensagem() {
        // A null message comes back as an empty string, so callers can display it without a null
        // check.
        return mensagem != null ? mensagem : "";
    }

    public ErroConexao(String mensagem, int codigo) {
        this.codigo = codigo;
        this.mensagem = mensagem;
    }

    public ErroConexao(Context context, int codigo) {
        this.codigo = codigo;
        // The text is resolved at construction, so the Context is needed only here and is not
        // kept.
        this.mensagem = ErroConexao.getMensagemPorCodigo(context, codigo);
    }

    public static String getMensagemPorCodigo(Context context, int codigo) {
        int resId;

        // Several codes share a text: -1000 and -1002 both give the no-internet message, and -400
        // and -404 both give the authorization alert.
        switch (codigo) {
            case -401:
                resId = R.string.mb_erro_sessao_expirada;
                break;
            case -1000:
            case -1002:
                resId = R.string.mb_sem_internet_lista;
                break;
            case -400:
            case -404:
                resId = R.string.mb_alerta_erro_autorizacao;
                break;
            case -409:
                resId = R.string.mb_erro_conexao_acessar_servico;
                break;
            case -500:
                resId = R.string.mb_erro_conexao_inesperado;
                break;
            case -1001:
                resId = R.string.mb_erro_conexao_parser;
                break;
            // Any code without its own case, for example 4, 7 or -422, gets the unexpected-error
            // text, the same as -500.
            default:
                resId = R.string.mb_erro_conexao_inesperado;
                break;
        }

        return context.getResources().getString(resId);
    }
}
