/*
 * Forwards screen views and events to the analytics listener registered on the
 * MBFrameworkEstacionamento singleton. Each is enriched with the client code and whether a masked
 * card is stored for the active parking mode. The convenience methods funnel into trackEventFull
 * and supply the applied WPS coupon id. With no listener nothing is sent, though trackScreenView
 * still performs its card lookup first.
 */
package br.com.ralratro.mbframeworkestacionamento.util;

import android.content.Context;

import br.com.ralratro.mbframeworkestacionamento.MBFrameworkEstacionamento;

/**
 * Utilitários para rastrear telas e eventos no listener de analytics.
 */

public abstract class EstacionamentoAnalytics {

    /**
     * Registra a exibição de uma tela no listener de analytics.
     * @param context  o contexto.
     */
    public static void trackScreenView(Context context, String screenName, String codigoTag, String location) {
        boolean contemCartao = false;
        String codCliente = null;
		// The mode checks are independent; for a mode other than WPS, LINKC or NEPOS, codCliente
		// stays null and contemCartao false. A card counts as present when its masked string is
		// non-empty.
		if (MBFrameworkEstacionamento.getInstance(context).getEstacionamentoAtivado() == MBFrameworkEstacionamento.WPS) {
            codCliente = MBFrameworkEstacionamento.getInstance(context).getCodigoCliente();
            contemCartao = !CardUtils.getWpsMaskedCard(context, MBFrameworkEstacionamento.getInstance(context).getCodigoCliente()).isEmpty();
        }
        if (MBFrameworkEstacionamento.getInstance(context).getEstacionamentoAtivado() == MBFrameworkEstacionamento.LINKC) {
            codCliente = MBFrameworkEstacionamento.getInstance(context).getCodigoCliente();
            contemCartao = !CardUtils.getLinkcMaskedCard(context, MBFrameworkEstacionamento.getInstance(context).getCodigoCliente()).isEmpty();
        }
        if (MBFrameworkEstacionamento.getInstance(context).getEstacionamentoAtivado() == MBFrameworkEstacionamento.NEPOS) {
            codCliente = MBFrameworkEstacionamento.getInstance(context).getCodigoCliente();
            // The NEPOS card file is keyed by client code plus the aggregator parking id, so
            // getMBGaragemNepos must return a garage while NEPOS is active.
            contemCartao = !CardUtils.getNeposMaskedCard(context, MBFrameworkEstacionamento.getInstance(context).getCodigoCliente(), MBFrameworkEstacionamento.getInstance(context).getMBGaragemNepos().getAgregadorIdEstacionamento()).isEmpty();
        }
        if(MBFrameworkEstacionamento.getInstance(context).getAnalyticsListener() != null){
            MBFrameworkEstacionamento.getInstance(context).getAnalyticsListener().exibiuTela(screenName, contemCartao, codCliente, codigoTag, location);
        }
    }


    public static void trackEventWithCoupon(Context context, String categoria, String acao, String rotulo, String valor, String advertisingID){
        // Passes an empty codigoTag, which trackEventFull turns into null, and no location. The
        // coupon id is the applied WPS coupon's id as a string, or null when none is applied.
        trackEventFull(context, categoria,acao,rotulo,valor,"",null, advertisingID, MBFrameworkEstacionamento.getInstance(context).getCupomEstacionamentoWPSAplicado() != null  ? String.valueOf(MBFrameworkEstacionamento.getInstance(context).getCupomEstacionamentoWPSAplicado().getIdCupom()) : null);
    }

    public static void trackEventWithDetails(Context context, String categoria, String acao, String rotulo, String valor, String codigoTag, String location, String advertisingID){
        // Same coupon lookup as trackEventWithCoupon, but keeps the caller's tag and location.
        trackEventFull(context, categoria, acao, rotulo, valor, codigoTag, location, advertisingID, MBFrameworkEstacionamento.getInstance(context).getCupomEstacionamentoWPSAplicado() != null  ? String.valueOf(MBFrameworkEstacionamento.getInstance(context).getCupomEstacionamentoWPSAplicado().getIdCupom()) : null);
    }

    public static void trackEventFull(Context context, String categoria, String acao, String rotulo, String valor, String codigoTag, String location, String advertisingID, String codigoCupom){
        // Without a listener the method returns before any preference reads.
        if(MBFrameworkEstacionamento.getInstance(context).getAnalyticsListener() != null){
            String codCliente = null;
            boolean contemCartao = false;
            // An empty tag is normalised to null so listeners see a single form of absence.
            if(codigoTag != null && codigoTag.isEmpty()){
                codigoTag = null;
            }

            MBFrameworkEstacionamento instance = MBFrameworkEstacionamento.getInstance(context);
            if(instance.getEstacionamentoAtivado() == MBFrameworkEstacionamento.WPS){
                codCliente = instance.getCodigoCliente();
                contemCartao = !CardUtils.getWpsMaskedCard(context, instance.getCodigoCliente()).isEmpty();
            }
            if(instance.getEstacionamentoAtivado() == MBFrameworkEstacionamento.LINKC){
                codCliente = instance.getCodigoCliente();
                contemCartao = !CardUtils.getLinkcMaskedCard(context, instance.getCodigoCliente()).isEmpty();
            }
            if (instance.getEstacionamentoAtivado() == MBFrameworkEstacionamento.NEPOS) {
                codCliente = instance.getCodigoCliente();
                contemCartao = !CardUtils.getNeposMaskedCard(context, instance.getCodigoCliente(), instance.getMBGaragemNepos().getAgregadorIdEstacionamento()).isEmpty();
            }

            if(MBFrameworkEstacionamento.getInstance(context).getAnalyticsListener() != null) MBFrameworkEstacionamento.getInstance(context).getAnalyticsListener().realizouEvento(categoria, acao, rotulo, contemCartao, codCliente, valor, codigoTag, location, advertisingID, codigoCupom);
        }
    }

    /**
     * Rastreia um evento simples.
     * @param context contexto
     * @param categoria categoria
     * @param acao ação
     */
    public static void trackSimpleEvent(Context context, String categoria, String acao, String valor){
        // The label and advertising id are sent as null.
        trackEventWithCoupon(context,categoria,acao,null,valor,null);
    }
}
