package br.com.ralratro.mbframeworkestacionamento.util;

import android.content.Context;
import android.os.Bundle;

import br.com.ralratro.mbframeworkestacionamento.R;

/**
 * Helper para construção de bundles para rastreamento de eventos do Firebase.
 */
public final class EventBundleBuilder {

    /**
     * Contexto para acessar recursos de string.
     */
    public final Context context;

    /**
     * Nome do evento a ser emitido.
     */
    public final String eventName;

    /**
     * Bundle com os parâmetros do evento.
     */
    public final Bundle params;

    /**
     * Cria uma instância do construtor e define o valor da chave "categoria".
     *
     * @param category Id da string de categoria do evento a ser emitido.
     * @param context Contexto para acessar recursos de string.
     * @param eventName Nome pelo qual o evento será rastreado na plataforma de análise.
     */
    public EventBundleBuilder(int category, Context context, String eventName) {
        this.context = context;
        this.eventName = eventName;
        this.params = new Bundle();
        params.putString("categoria", context.getString(category));
    }

    /**
     * Configura o parâmetro tipo do item.
     *
     * @param itemType Id da string tipo do item.
     * @return Instância atual do construtor.
     */
    public final EventBundleBuilder withItemType(int itemType) {
        params.putString("item_tipo", context.getString(itemType));
        return this;
    }

    /**
     * Configura o parâmetro id da promoção.
     *
     * @param promotionId Id de promoção.
     * @return Instância atual do construtor.
     */
    public final EventBundleBuilder withPromotionId(String promotionId) {
        params.putString("promocao_id", promotionId);
        return this;
    }

    /**
     * Configura o parâmetro ticket se este não é nulo.
     *
     * @param ticket Ticket a ser configurado.
     * @return Instância atual do construtor.
     */
    public final EventBundleBuilder withTicket(String ticket) {
        if (ticket != null)
            params.putString("ticket", ticket);
        return this;
    }

    /**
     * Configura o parâmetro id do cupom se este não é nulo nem vazio.
     *
     * @param couponId Id do cupom a ser configurado.
     * @return Instância atual do construtor.
     */
    public final EventBundleBuilder withCouponId(String couponId) {
        if(couponId != null && !couponId.isEmpty())
            params.putString("cupom_id", couponId);
        return this;
    }

    /**
     * Configura o parâmetro placa se não for nulo.
     *
     * @param plate Placa a ser configurada.
     * @return Instância atual do construtor.
     */
    public final EventBundleBuilder withPlate(String plate) {
        if (plate != null)
            params.putString("placa", plate);
        return this;
    }

    /**
     * Configura o parâmetro id da promoção se este não é nulo.
     *
     * @param promotionId Id da promoção a ser configurada.
     * @return Instância atual do construtor.
     */
    public final EventBundleBuilder withOptionalPromotionId(String promotionId) {
        return promotionId != null ? withPromotionId(promotionId) : this;
    }

    /**
     * Configura o parâmetro usou a placa para consulta se este não é nulo.
     *
     * @param plateUsed Placa a ser consultada.
     * @return Instância atual do construtor.
     */
    public final EventBundleBuilder withPlateUsed(String plateUsed) {
        if (plateUsed != null)
            params.putString("usou_placa", plateUsed);
        return this;
    }

    /**
     * Configura o parâmetro mensagem.
     *
     * @param message Mensagem a ser configurada.
     * @return Instância atual do construtor.
     */
    public final EventBundleBuilder withMessage(String message) {
        params.putString("mensagem", message);
        return this;
    }

    /**
     * Configura o parâmetro indicador de sucesso para o valor passado.
     *
     * @param success Indicador de sucesso.
     * @return Instância atual do construtor.
     */
    public final EventBundleBuilder withSuccess(boolean success) {
        params.putString("sucesso", success ? context.getString(R.string.mb_fb_sim) : context.getString(R.string.mb_fb_nao));
        return this;
    }

}
