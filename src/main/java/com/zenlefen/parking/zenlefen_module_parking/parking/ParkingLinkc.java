/*
 * Connects a parking-payment framework to the module's two streams for the LinkC gateway.
 * payTicket and showExtract each set up the framework instance from ParkingLinkcConfig and then
 * start either the payment flow or the statement flow for strIdUser. While a flow runs, the
 * framework calls the inner LinkC listener and this object's screen and event hooks, and each
 * callback is turned into an AnalyticsConfig JSON sent on analyticsStream. Only payment outcomes
 * also reach parkingStream, as a ParkingResponseConfig JSON that carries the ticket on success or
 * "erro" on failure. Startup results and thrown exceptions are shown only as toasts.
 */
package com.zenlefen.parking.zenlefen_module_parking.parking;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import br.com.ralratro.mbframeworkestacionamento.Callback;
import br.com.ralratro.mbframeworkestacionamento.MBFrameworkEstacionamento;
import br.com.ralratro.mbframeworkestacionamento.MBFrameworkEstacionamentoAnalyticsListener;
import br.com.ralratro.mbframeworkestacionamento.MBFrameworkEstacionamentoFirebaseListener;
import br.com.ralratro.mbframeworkestacionamento.MBFrameworkEstacionamentoLinkcListener;
import br.com.ralratro.mbframeworkestacionamento.modelo.MBGaragemLinkc;

import com.zenlefen.parking.zenlefen_module_parking.analytics.AnalyticsConfig;
import com.zenlefen.parking.zenlefen_module_parking.analytics.AnalyticsStream;
import com.zenlefen.parking.zenlefen_module_parking.parking.models.ParkingAnalyticsType;
import com.zenlefen.parking.zenlefen_module_parking.parking.models.ParkingLinkcConfig;
import com.zenlefen.parking.zenlefen_module_parking.parking.models.ParkingResponseConfig;
import com.zenlefen.parking.zenlefen_module_parking.parking.stream.ParkingStream;

public class ParkingLinkc extends Parking implements MBFrameworkEstacionamentoFirebaseListener, MBFrameworkEstacionamentoAnalyticsListener {

    /**
     * Supplies the gateway URL, credentials, tracking id, garage id and logo flag used by both
     * flows.
     */
    ParkingLinkcConfig parkingLinkcConfig;
    Context context;
    String strIdUser;
    ParkingStream parkingStream;
    AnalyticsStream analyticsStream;

    public ParkingLinkc(Context context, String strIdUser,
                        AnalyticsStream analyticsStream,
                        ParkingLinkcConfig parkingLinkcConfig,
                        ParkingStream parkingStream) {
        this.context = context;
        this.strIdUser = strIdUser;
        this.analyticsStream = analyticsStream;
        this.parkingLinkcConfig = parkingLinkcConfig;
        this.parkingStream = parkingStream;
    }

    @Override
    public void payTicket() {
        // Listeners are registered on every call, before the flow starts, so this flow's callbacks
        // reach this object's handlers.
        MBFrameworkEstacionamento framework = MBFrameworkEstacionamento.getInstance(context);
        framework.setLinkcListener(mbFrameworkEstacionamentoLinkcListener);
        framework.setAnalyticsListener(this);
        framework.setFirebaseListener(this);
        // Only the exact string "1" hides the powered-by logo. "0", "true" or null leave it
        // visible, because equals on the literal returns false for null without throwing.
        framework.setEsconderLogoPoweredBy("1".equals(parkingLinkcConfig.getLogoHidden()));

        // The catch covers exceptions thrown while building the garage or starting the flow. These
        // are only shown as a toast, so nothing is sent on parkingStream for them.
        try {
            MBGaragemLinkc garagemLinkc = new MBGaragemLinkc(parkingLinkcConfig.getUrlGateway(), parkingLinkcConfig.getUsername(),
                    parkingLinkcConfig.getPassword(), parkingLinkcConfig.getTrackingId(), parkingLinkcConfig.getIdGarage());
            // onSuccess and onError only report whether the framework started, and onError is also
            // shown only as a toast. Payment results arrive through the LinkC listener instead.
            framework.iniciarLinkcComGaragem(garagemLinkc, strIdUser, false, new Callback() {
                @Override
                public void onSuccess() {
                    Toast.makeText(context, "Framework iniciado", Toast.LENGTH_SHORT).show();
                }

                @Override
                public void onError(Exception e) {
                    Toast.makeText(context, e.getMessage(), Toast.LENGTH_LONG).show();
                }
            });

        } catch (Exception ex) {
            Toast.makeText(context, ex.getMessage(), Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void showExtract() {
        MBFrameworkEstacionamento framework = MBFrameworkEstacionamento.getInstance(context);
        framework.setLinkcListener(mbFrameworkEstacionamentoLinkcListener);
        framework.setAnalyticsListener(this);
        framework.setFirebaseListener(this);
        framework.setEsconderLogoPoweredBy("1".equals(parkingLinkcConfig.getLogoHidden()));

        try {
            MBGaragemLinkc garagemLinkc = new MBGaragemLinkc(parkingLinkcConfig.getUrlGateway(), parkingLinkcConfig.getUsername(),
                    parkingLinkcConfig.getPassword(), parkingLinkcConfig.getTrackingId(), parkingLinkcConfig.getIdGarage());
            // Uses the same setup and garage data as payTicket but starts the statement flow.
            framework.iniciarLinkcParaExibirExtratoComGaragem(garagemLinkc, strIdUser, false, new Callback() {
                @Override
                public void onSuccess() {
                    Toast.makeText(context, "Framework iniciado", Toast.LENGTH_SHORT).show();
                }

                @Override
                public void onError(Exception e) {
                    Toast.makeText(context, e.getMessage(), Toast.LENGTH_LONG).show();
                }
            });

        } catch (Exception ex) {
            Toast.makeText(context, ex.getMessage(), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * This is created by a field initializer, which runs before the constructor body. The
     * anonymous class reads analyticsStream and parkingStream only when a callback fires, so by
     * then it sees the values the constructor stored.
     */
    MBFrameworkEstacionamentoLinkcListener mbFrameworkEstacionamentoLinkcListener =
            new MBFrameworkEstacionamentoLinkcListener() {
                @Override
                public String podePagarTicketLinkc(Context ticketContext, String ticket) {return null;}

                @Override
                public void cartaoLinkcGravadoComBandeira(String bandeira, String lastDigits) {
                    // The brand and last digits form the event label. For example, brand VISA and
                    // digits 1234 give "Type: LinkC, bandeira: VISA ultimosDigitos: 1234".
                    AnalyticsConfig analyticsConfig = new AnalyticsConfig("sdk: cartao gravado com bandeira", "Type: LinkC, bandeira: " + bandeira + " ultimosDigitos: " + lastDigits, ParkingAnalyticsType.event.toString());
                    analyticsStream.sendEventAnalytics(analyticsConfig.toJson());
                }

                @Override
                public void erroAoRealizarConsultaLinkcDoTicket(String ticket, String message) {
                    // A failed ticket query is only reported to analytics, and parkingStream
                    // receives nothing for it.
                    AnalyticsConfig analyticsConfig = new AnalyticsConfig("sdk: erro ao consultar ticket", "Type: LinkC, ticket: " + ticket + " mensagem: " + message, ParkingAnalyticsType.event.toString());
                    analyticsStream.sendEventAnalytics(analyticsConfig.toJson());
                }

                @Override
                public void erroAoRealizarPagamentoLinkcDoTicket(String ticket, String message) {
                    AnalyticsConfig analyticsConfig = new AnalyticsConfig("sdk: erro ao pagar", "Type: LinkC, ticket: " + ticket + " mensagem: " + message, ParkingAnalyticsType.event.toString());
                    analyticsStream.sendEventAnalytics(analyticsConfig.toJson());
                    // A payment failure is signalled to parkingStream with the fixed text "erro"
                    // in place of a ticket, after the analytics event has been sent.
                    ParkingResponseConfig parkingResponseConfig = new ParkingResponseConfig("erro");
                    parkingStream.sendEventResponse(parkingResponseConfig.toJson());
                }

                @Override
                public void sucessoAoExibirComprovanteLinkc(Activity activity) {
                    AnalyticsConfig analyticsConfig = new AnalyticsConfig("sdk: sucesso ao exibir comprovante", "Type: LinkC", ParkingAnalyticsType.event.toString());
                    analyticsStream.sendEventAnalytics(analyticsConfig.toJson());
                }

                @Override
                public void sucessoAoRealizarPagamentoLinkcDoTicket(String saidaAteData, String ticket, String horaPagamento, String horaEntrada,
                                                                    int valor, String numeroRps, String idTransacao, int extra) {
                    // The detail text joins the ticket, exit limit, payment time, entry time, RPS
                    // number and transaction id, each after its own label.
                    AnalyticsConfig analyticsConfig = new AnalyticsConfig("sdk: sucesso ao realizar pagamento do ticket", "Type: LinkC, ticket: " + ticket + " saidaAteData: " + saidaAteData + " horaPagamento: " + horaPagamento + " horaEntrada: " + horaEntrada + " numeroRps: " + numeroRps + " idTransacao: " + idTransacao, ParkingAnalyticsType.event.toString());
                    analyticsStream.sendEventAnalytics(analyticsConfig.toJson());
                    // The paid ticket itself is the response payload, and this is what separates
                    // success from the "erro" failure response on parkingStream.
                    ParkingResponseConfig parkingResponseConfig = new ParkingResponseConfig(ticket);
                    parkingStream.sendEventResponse(parkingResponseConfig.toJson());
                }
            };

    @Override
    public void exibiuTela(String tagTela, boolean pagamentoPago, String usuarioUid, String ticket, String placa) {
        // A screen view uses the tag as its category and the screen type. String.format prints
        // null as "null", so tag "pagamento" with no ticket gives the name "tela: pagamento -
        // ticket: null".
        AnalyticsConfig analyticsConfig = new AnalyticsConfig(String.format("tela: %s - ticket: %s", tagTela, ticket), tagTela, ParkingAnalyticsType.screen.toString());
        analyticsStream.sendEventAnalytics(analyticsConfig.toJson());
    }

    /**
     * This overload and the Bundle variant of realizouEvento are empty, so only the detailed
     * overloads produce analytics.
     */
    @Override
    public void exibiuTela(String tagTela) {}

    @Override
    public void realizouEvento(String categoria, Bundle bundle) {}

    @Override
    public void realizouEvento(String categoria, String acao, String tag, boolean boo, String usuarioUid, String ticket, String valor, String placa, String idPromocao, String idCupom) {
        // The event name pairs the action with the ticket, and the category is passed through
        // unchanged. The same data, plus the label, card-saved flag, user id, promotion, coupon
        // and plate, is also written to logcat at error level under the MBFrameworkEstac tag.
        AnalyticsConfig analyticsConfig = new AnalyticsConfig(String.format("acao: %s - ticket: %s", acao, ticket), categoria, ParkingAnalyticsType.event.toString());
        analyticsStream.sendEventAnalytics(analyticsConfig.toJson());
        Log.e("MBFrameworkEstac", String.format(
                "realizouEvento - categoria:%s - acao:%s - label:%s - cartaoGravado:%s - codigoUsuario:%s - ticket:%s - idPromocao: %s - idCupom: %s - Placa: %s"
                , categoria, acao, tag, boo, usuarioUid, ticket, idPromocao, idCupom, placa));
    }
}
