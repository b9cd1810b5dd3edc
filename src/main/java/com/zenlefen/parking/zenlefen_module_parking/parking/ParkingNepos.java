/*
 * Connects a parking-payment framework to the module's two streams for the Nepos gateway.
 * payTicket builds the list of allowed payment methods from ParkingNeposConfig and starts the
 * payment flow; showExtract starts the statement flow without that list. Framework callbacks reach
 * the inner Nepos listener and this object's screen and event hooks, and each becomes an
 * AnalyticsConfig JSON on analyticsStream. The Nepos listener separates requesting a payment from
 * completing one, and only completion outcomes write to parkingStream: the ticket on success or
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
import br.com.ralratro.mbframeworkestacionamento.MBFrameworkEstacionamentoNeposListener;
import br.com.ralratro.mbframeworkestacionamento.modelo.MBGaragemNepos;
import br.com.ralratro.mbframeworkestacionamento.modelo.MBMeioPagamento;

import com.zenlefen.parking.zenlefen_module_parking.analytics.AnalyticsConfig;
import com.zenlefen.parking.zenlefen_module_parking.analytics.AnalyticsStream;
import com.zenlefen.parking.zenlefen_module_parking.parking.models.ParkingAnalyticsType;
import com.zenlefen.parking.zenlefen_module_parking.parking.models.ParkingNeposConfig;
import com.zenlefen.parking.zenlefen_module_parking.parking.models.ParkingResponseConfig;
import com.zenlefen.parking.zenlefen_module_parking.parking.stream.ParkingStream;

import java.util.ArrayList;
import java.util.Date;

public class ParkingNepos extends Parking implements MBFrameworkEstacionamentoFirebaseListener, MBFrameworkEstacionamentoAnalyticsListener {

    /**
     * Supplies the gateway URL, garage id and name, tracking id, logo flag and PIX flag.
     */
    ParkingNeposConfig parkingNeposConfig;
    Context context;
    String strIdUser;
    ParkingStream parkingStream;
    AnalyticsStream analyticsStream;

    public ParkingNepos(Context context, String strIdUser, AnalyticsStream analyticsStream,
                        ParkingNeposConfig parkingNeposConfig, ParkingStream parkingStream) {
        this.context = context;
        this.strIdUser = strIdUser;
        this.analyticsStream = analyticsStream;
        this.parkingNeposConfig = parkingNeposConfig;
        this.parkingStream = parkingStream;
    }

    @Override
    public void payTicket() {
        // Listeners are registered again on each call, before the flow starts, so this flow's
        // callbacks reach this object's handlers.
        MBFrameworkEstacionamento framework = MBFrameworkEstacionamento.getInstance(context);
        framework.setNeposListener(mbFrameworkEstacionamentoNeposListener);
        framework.setAnalyticsListener(this);
        framework.setFirebaseListener(this);
        // Only the exact string "1" hides the logo; any other value, including null, keeps it
        // shown.
        framework.setEsconderLogoPoweredBy("1".equals(parkingNeposConfig.getLogoHidden()));

        // Exceptions thrown while building the method list or garage, or while starting the flow,
        // end up only as a toast, and nothing is sent on parkingStream for them.
        try {
            // Credit card is always offered and always first, and PIX is added only when getPixOn
            // returns exactly "1". For example, pixOn "1" gives [card, PIX], while "0", "true" or
            // null give [card] alone.
            ArrayList<MBMeioPagamento> meios = new ArrayList<>();
            MBMeioPagamento mbMeioPagamento = new MBMeioPagamento("Cartão de crédito", MBMeioPagamento.MBTipoPagamento.MBTipoPagamentoCartao);
            meios.add(mbMeioPagamento);
            Boolean pixOnString = "1".equals(parkingNeposConfig.getPixOn());

            if (pixOnString) {
                mbMeioPagamento = new MBMeioPagamento("PIX", MBMeioPagamento.MBTipoPagamento.MBTipoPagamentoPix);
                meios.add(mbMeioPagamento);
            }

            // The garage is built fresh on each call from the config getters, and no garage object
            // is kept between calls.
            MBGaragemNepos mbGaragemNepos = new MBGaragemNepos(parkingNeposConfig.getUrlGateway(), parkingNeposConfig.getIdGarage(),
                    parkingNeposConfig.getTrackingId(), parkingNeposConfig.getNameGarage(), 0);
            // onSuccess and onError only report whether the framework started. Payment outcomes
            // come through the Nepos listener.
            framework.iniciarNeposComGaragem(mbGaragemNepos, strIdUser, meios, false, new Callback() {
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
        framework.setNeposListener(mbFrameworkEstacionamentoNeposListener);
        framework.setAnalyticsListener(this);
        framework.setFirebaseListener(this);
        framework.setEsconderLogoPoweredBy("1".equals(parkingNeposConfig.getLogoHidden()));

        try {
            MBGaragemNepos mbGaragemNepos = new MBGaragemNepos(parkingNeposConfig.getUrlGateway(), parkingNeposConfig.getIdGarage(),
                    parkingNeposConfig.getTrackingId(), parkingNeposConfig.getNameGarage(), 0);
            // The statement flow takes no payment-method list, so the PIX flag does not affect it.
            framework.iniciarNeposParaAbrirExtrato(mbGaragemNepos, strIdUser, false, new Callback() {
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
     * This is created as a field initializer, but its callbacks read analyticsStream and
     * parkingStream only when they fire, so they see the values the constructor set.
     */
    MBFrameworkEstacionamentoNeposListener mbFrameworkEstacionamentoNeposListener =
            new MBFrameworkEstacionamentoNeposListener() {
                @Override
                public String podePagarTicketNepos(Context ticketContext, String ticket, MBMeioPagamento.MBTipoPagamento tipoPagamento) {
                    // Returns null for every ticket and payment type.
                    return null;
                }

                @Override
                public void cartaoNeposGravadoComBandeira(String bandeira, String lastDigits) {
                    // The brand and last digits are sent as the analytics label, tagged with
                    // "Type: Nepos".
                    AnalyticsConfig analyticsConfig = new AnalyticsConfig("sdk: cartao gravado com bandeira", "Type: Nepos, bandeira: " + bandeira + " ultimosDigitos: " + lastDigits, ParkingAnalyticsType.event.toString());
                    analyticsStream.sendEventAnalytics(analyticsConfig.toJson());
                }

                @Override
                public void erroAoRealizarConsultaNepos(String ticket, String message) {
                    // A failed ticket query goes to analytics only, and parkingStream receives
                    // nothing.
                    AnalyticsConfig analyticsConfig = new AnalyticsConfig("sdk: erro ao consultar ticket", "Type: Nepos, ticket: " + ticket + " mensagem: " + message, ParkingAnalyticsType.event.toString());
                    analyticsStream.sendEventAnalytics(analyticsConfig.toJson());
                }

                @Override
                public void erroAoRealizarPagamentoNepos(String ticket, String message, String description, MBMeioPagamento.MBTipoPagamento tipoPagamento) {
                    AnalyticsConfig analyticsConfig = new AnalyticsConfig("sdk: erro ao pagar", "Type: Nepos, ticket: " + ticket + " mensagem: " + message + " tipoPagamento: " + tipoPagamento, ParkingAnalyticsType.event.toString());
                    analyticsStream.sendEventAnalytics(analyticsConfig.toJson());
                    // After the analytics event, a failed payment sends the fixed text "erro" to
                    // parkingStream.
                    ParkingResponseConfig parkingResponseConfig = new ParkingResponseConfig("erro");
                    parkingStream.sendEventResponse(parkingResponseConfig.toJson());
                }

                @Override
                public void erroAoSolicitarPagamentoNepos(String ticket, String message, String description, MBMeioPagamento.MBTipoPagamento tipoPagamento) {
                    // A failed payment request goes only to analytics and, unlike a failed
                    // payment, sends no "erro" on parkingStream.
                    AnalyticsConfig analyticsConfig = new AnalyticsConfig("sdk: erro ao solicitar pagamento", "Type: Nepos, ticket: " + ticket + " mensagem: " + message + " tipoPagamento: " + tipoPagamento, ParkingAnalyticsType.event.toString());
                    analyticsStream.sendEventAnalytics(analyticsConfig.toJson());
                }

                @Override
                public void sucessoAoExibirComprovante(Activity activity) {
                    AnalyticsConfig analyticsConfig = new AnalyticsConfig("sdk: sucesso ao exibir comprovante", "Type: Nepos", ParkingAnalyticsType.event.toString());
                    analyticsStream.sendEventAnalytics(analyticsConfig.toJson());
                }

                @Override
                public void sucessoAoRealizarPagamentoNepos(String ticket, String identificador, int valor, String saidaAteData, String horaPagamento, String numeroRPS, String descricao, String textoPDVNepos, MBMeioPagamento.MBTipoPagamento mbTipoPagamento) {

                    // The payment type is part of the detail text, so card and PIX completions can
                    // be told apart in analytics.
                    AnalyticsConfig analyticsConfig = new AnalyticsConfig("sdk: sucesso ao realizar pagamento do ticket", "Type: Nepos, ticket: " + ticket + " saidaAteData: " + saidaAteData + " horaPagamento: " + horaPagamento + " numeroRps: " + numeroRPS + " tipoPagamento: " + mbTipoPagamento, ParkingAnalyticsType.event.toString());
                    analyticsStream.sendEventAnalytics(analyticsConfig.toJson());
                    // The paid ticket is the response payload, which separates success from the
                    // "erro" failure response.
                    ParkingResponseConfig parkingResponseConfig = new ParkingResponseConfig(ticket);
                    parkingStream.sendEventResponse(parkingResponseConfig.toJson());
                }

                @Override
                public void sucessoAoSolicitarPagamentoNepos(String ticket, String nsu, String ear, int valor, Date data, MBMeioPagamento.MBTipoPagamento mbTipoPagamento) {
                    // A successful request is only recorded in analytics, with nsu labelled
                    // identificacaoIntegracao. The ticket reaches parkingStream only through
                    // sucessoAoRealizarPagamentoNepos.
                    AnalyticsConfig analyticsConfig = new AnalyticsConfig("sdk: sucesso ao solicitar pagamento", "Type: Nepos, ticket: " + ticket + " identificacaoIntegracao: " + nsu + " tipoPagamento: " + mbTipoPagamento, ParkingAnalyticsType.event.toString());
                    analyticsStream.sendEventAnalytics(analyticsConfig.toJson());
                }
            };

    @Override
    public void exibiuTela(String tagTela, boolean pagamentoPago, String usuarioUid, String ticket, String placa) {
        // A screen view is named from the tag and the ticket and is sent with the screen type. A
        // null ticket appears as "null" in the name, because that is how String.format prints it.
        AnalyticsConfig analyticsConfig = new AnalyticsConfig(String.format("tela: %s - ticket: %s", tagTela, ticket), tagTela, ParkingAnalyticsType.screen.toString());
        analyticsStream.sendEventAnalytics(analyticsConfig.toJson());
    }

    /**
     * This overload and the Bundle variant of realizouEvento do nothing, so only the detailed
     * overloads reach analytics.
     */
    @Override
    public void exibiuTela(String tagTela) {}

    @Override
    public void realizouEvento(String categoria, Bundle bundle) {}

    @Override
    public void realizouEvento(String categoria, String acao, String tag, boolean boo, String usuarioUid, String ticket, String valor, String placa, String idPromocao, String idCupom) {
        // The action and ticket form the event name and the category is passed through. The full
        // details are also written to logcat at error level under the MBFrameworkEstac tag.
        AnalyticsConfig analyticsConfig = new AnalyticsConfig(String.format("acao: %s - ticket: %s", acao, ticket), categoria, ParkingAnalyticsType.event.toString());
        analyticsStream.sendEventAnalytics(analyticsConfig.toJson());
        Log.e("MBFrameworkEstac", String.format(
                "realizouEvento - categoria:%s - acao:%s - label:%s - cartaoGravado:%s - codigoUsuario:%s - ticket:%s - idPromocao: %s - idCupom: %s - Placa: %s"
                , categoria, acao, tag, boo, usuarioUid, ticket, idPromocao, idCupom, placa));
    }
}
