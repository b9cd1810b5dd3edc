package br.com.ralratro.mbframeworkestacionamento.util;

import android.content.Context;

import br.com.ralratro.mbframeworkestacionamento.BaseActivity;
import br.com.ralratro.mbframeworkestacionamento.MBFrameworkEstacionamento;
import br.com.ralratro.mbframeworkestacionamento.R;

/**
 * Utilitários para rastrear telas e eventos no listener do Firebase.
 *
 * Cada método estático público corresponderá a um evento ou uma tela do app e possíveis param a
 * serem enviados.
 */
public abstract class EventTracker {

    /**
     * Cria o evento de pagamento concluído.
     *
     * @param context Contexto para acessar recursos de tradução e handler do Firebase.
     * @param success Indicador se a operação obteve sucesso sobre o item.
     * @return Bundler para encadeamento com outras operações para complementar o pagamento.
     */
    public static EventBundleBuilder buildPaymentConcludedEvent(Context context, int itemType, boolean success, String ticket){
        return new EventBundleBuilder(itemType, context, "pagar_estacionamento_concluido")
                .withSuccess(success)
                .withTicket(ticket);
    }

    /**
     * Rastreia o evento de tela/activity.
     *
     * @param context Contexto para acessar recursos de tradução e handler do Firebase.
     * @param screenName Nome da tela a ser informada.
     */
    public static void trackScreen(Context context, String screenName){
        if(MBFrameworkEstacionamento.getInstance(context).getFirebaseListener() != null){
            MBFrameworkEstacionamento.getInstance(context).getFirebaseListener().exibiuTela(screenName);
        }
    }

    /**
     * Registra o evento de pagamento concluído.
     *
     * @param context Contexto para acessar recursos de tradução e handler do Firebase.
     * @param eventBuilder Bundler com os dados de rastreanmento do pagamento.
     */
    public static void trackPaymentEvent(Context context, EventBundleBuilder eventBuilder){
        boolean contemCartao = false;
        MBFrameworkEstacionamento instance = MBFrameworkEstacionamento.getInstance(context);
        if(instance.getEstacionamentoAtivado() == MBFrameworkEstacionamento.WPS){
            contemCartao = !CardUtils.getWpsMaskedCard(context, instance.getCodigoCliente()).isEmpty();
        }
        if(instance.getEstacionamentoAtivado() == MBFrameworkEstacionamento.LINKC){
            contemCartao = !CardUtils.getLinkcMaskedCard(context, instance.getCodigoCliente()).isEmpty();
        }
        if(instance.getEstacionamentoAtivado() == MBFrameworkEstacionamento.NEPOS){
            contemCartao = !CardUtils.getNeposMaskedCard(context, instance.getCodigoCliente(), instance.getMBGaragemNepos().getIdEstacionamento()).isEmpty();
        }
        if(MBFrameworkEstacionamento.getInstance(context).getFirebaseListener() != null){
            eventBuilder.params.putString("cartao_credito_gravado", contemCartao ? eventBuilder.context.getString(R.string.mb_fb_sim) : eventBuilder.context.getString(R.string.mb_fb_nao));
            MBFrameworkEstacionamento.getInstance(context).getFirebaseListener().realizouEvento(eventBuilder.eventName, eventBuilder.params);
        }
    }

    /**
     * Rastreia o evento de apagar um item do aplicativo.
     *
     * @param context Contexto para acessar recursos de tradução e handler do Firebase.
     * @param category Id da string da categoria deste item.
     * @param itemType Id da string tipo do item.
     */
    public static EventBundleBuilder buildDeleteItemEvent(Context context, int category, int itemType) {
        return new EventBundleBuilder(category, context, "apagar_item").withItemType(itemType);
    }

    /**
     * Rastreia o evento de consultar/selecionar um item do aplicativo.
     * @param context Contexto para acessar recursos de tradução e handler do Firebase.
     * @param ticket Ticket do estacionamento, nulo para empresas baseadas em placa.
     * @param plateUsed Placa consultada.
     * @param category Id da string da categoria deste item.
     */
    public static EventBundleBuilder buildConsultItemEvent(Context context, String ticket, String plateUsed, int category) {
        EventBundleBuilder builder = new EventBundleBuilder(category, context, "consultar_item");
        if (ticket != null)
            builder = builder.withTicket(ticket);
        builder = builder.withPlateUsed(plateUsed);

        return builder;
    }

    /**
     * Rastreia o evento de item consultado que encontrou um item de tipo promocao_id
     *
     * @param context Contexto para acessar recursos de tradução e handler do Firebase.
     * @param ticket Ticket do estacionamento, nulo para empresas baseadas em placa.
     * @param promotionId Id da promoção encontrado na consulta.
     * @param success Indicador de sucesso da consulta
     * @param category Id da string da categoria deste item.
     * @param itemType Id da string tipo do item.
     */
    public static EventBundleBuilder buildConsultItemConcludedEvent(int category, int itemType, Context context, String ticket, String promotionId, boolean success) {
        return buildConsultItemResultEvent(context, category, success, ticket)
                .withItemType(itemType)
                .withOptionalPromotionId(promotionId)
                .withCouponId(null);/* Não utilizado neste build*/
    }

    /**
     * Rastreia o evento de item consultado que encontrou um item de tipo promocao_id ou ticket e/ou
     * cupom_id
     *  @param context Contexto para acessar recursos de tradução e handler do Firebase.
     * @param ticket Ticket do estacionamento, nulo para empresas baseadas em placa.
     * @param promotionId Id da promoção encontrado na consulta.
     * @param plate Placa consultada.
     * @param success Indicador de sucesso da consulta.
     * @param category Id da string da categoria deste item.
     */
    public static EventBundleBuilder buildConsultItemConcludedDetailedEvent(int category, Context context, String ticket, String promotionId, String couponId, String plate, String plateUsed, boolean success) {
        return buildConsultItemResultEvent(context, category, success, ticket)
                .withOptionalPromotionId(promotionId)
                .withCouponId(couponId)
                .withPlateUsed(plateUsed)
                .withPlate(plate);
    }

    /**
     * Rastreia o evento de item consultado independente do resultado.
     *
     * @param context Contexto para acessar recursos de tradução e handler do Firebase.
     * @param ticket Ticket do estacionamento, nulo para empresas baseadas em placa.
     * @param success Indicador de sucesso da consulta.
     * @param category Id da string da categoria deste item.
     */
    public static EventBundleBuilder buildConsultItemResultEvent(Context context, int category, boolean success, String ticket) {
        return new EventBundleBuilder(category, context, "consultar_item_concluido")
                .withSuccess(success)
                .withTicket(ticket);
    }

    /**
     * Rastreia o evento de seleção de item na lista.
     *
     * @param context Contexto para acessar recursos de tradução e handler do Firebase.
     * @param category Id da string da categoria deste item.
     */
    public static EventBundleBuilder buildSelectListItemEvent(Context context, int category) {
        return new EventBundleBuilder(category, context, "selecionar_item_na_lista");
    }

    /**
     * Rastreia um evento de escolha de uma opção de alerta do aplicativo.
     *
     * @param context Contexto para acessar recursos de tradução e handler do Firebase.
     * @param ticket Ticket do estacionamento, nulo para empresas baseadas em placa.
     * @param promotionId Id da promoção encontrado nessa consulta.
     * @param plate Placa consultada.
     * @param option Indicador da opção desse alerta escolhida pelo usuário.
     * @param category Id da string da categoria deste item.
     * @param itemType Id da string tipo do item.
     */
    public static EventBundleBuilder buildChooseAlertOptionEvent(BaseActivity context, int category, int itemType, boolean option, String ticket, String promotionId, String couponId, String plate, String plateUsed) {
        EventBundleBuilder builder = new EventBundleBuilder(category, context, "escolher_opcao_alerta")
                .withItemType(itemType);

        builder.params.putString("opcao", option ? builder.context.getString(R.string.mb_fb_sim) : builder.context.getString(R.string.mb_fb_nao));

        return builder.withTicket(ticket)
                .withOptionalPromotionId(promotionId)
                .withCouponId(couponId)
                .withPlate(plate)
                .withPlateUsed(plateUsed);
    }
}
