/*
 * Appends the promotion id to the given builder and returns all of its text; every call in this
 * code passes an empty builder, so the result is just the id.
 */
package br.com.ralratro.mbframeworkestacionamento;

import br.com.ralratro.mbframeworkestacionamento.modelo.PromocaoEstacionamentoWPS;

public abstract class PromocaoWPSFormatter {
    public static String formatarIdPromocao(PromocaoEstacionamentoWPS promocao, StringBuilder stringBuilder) {
        return stringBuilder.append(promocao.getIdPromocao()).toString();
    }
}
