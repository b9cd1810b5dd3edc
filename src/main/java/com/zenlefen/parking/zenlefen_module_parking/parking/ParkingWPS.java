/*
 * Connects the parking module to the external parking framework for WPS garages, then reports what
 * the framework does back to the host. payTicket and showExtract configure the shared framework
 * singleton and start it from ParkingWPSConfig values. They register the WPS listener built in the
 * constructor, with this object as analytics and Firebase listener. The framework then calls back
 * into that listener, which turns each outcome into AnalyticsConfig JSON on analyticsStream and,
 * for payments, ParkingResponseConfig JSON on parkingStream. Every config flag counts as on only
 * when it equals the string "1". envioNotaFiscal blocks its caller while a receipt QR reader runs
 * on the UI thread.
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
import br.com.ralratro.mbframeworkestacionamento.MBFrameworkEstacionamentoWPSListener;
import br.com.ralratro.mbframeworkestacionamento.modelo.MBCupomEstacionamentoWPS;
import br.com.ralratro.mbframeworkestacionamento.modelo.MBGaragemWPS;
import br.com.ralratro.mbframeworkestacionamento.modelo.MBMeioPagamento;
import br.com.ralratro.mbleitornf.MBLeitorNF;
import br.com.ralratro.mbleitornf.MBLeitorNFListener;

import com.zenlefen.parking.zenlefen_module_parking.analytics.AnalyticsConfig;
import com.zenlefen.parking.zenlefen_module_parking.analytics.AnalyticsStream;
import com.zenlefen.parking.zenlefen_module_parking.parking.models.ParkingAnalyticsType;
import com.zenlefen.parking.zenlefen_module_parking.parking.models.ParkingResponseConfig;
import com.zenlefen.parking.zenlefen_module_parking.parking.models.ParkingWPSConfig;
import com.zenlefen.parking.zenlefen_module_parking.parking.models.ParkingWPSCupomConfig;
import com.zenlefen.parking.zenlefen_module_parking.parking.stream.ParkingStream;

import java.util.ArrayList;
import java.util.Date;
import java.util.concurrent.Semaphore;

/**
 * Implements both framework listener interfaces so that screen and event callbacks are forwarded
 * as analytics, while the WPS payment callbacks live in a separate anonymous listener field.
 */
public class ParkingWPS extends Parking implements MBFrameworkEstacionamentoFirebaseListener, MBFrameworkEstacionamentoAnalyticsListener {

    Context context;
    String strIdUser;
    AnalyticsStream analyticsStream;
    ParkingStream parkingStream;

    ParkingWPSConfig parkingWPSConfig;
    /**
     * Read each time the framework asks for available coupons, but only when showAddCupom is "1";
     * in that case it must be non-null.
     */
    ArrayList<ParkingWPSCupomConfig> coupons;

    /**
     * Created once in the constructor and registered again by both payTicket and showExtract, so
     * both flows share the same callback behaviour and read config and coupons at callback time.
     */
    MBFrameworkEstacionamentoWPSListener mbFrameworkEstacionamentoWPSListener;

    /**
     * Only stores its collaborators and builds the listener; nothing reaches the framework until
     * payTicket or showExtract runs.
     */
    public ParkingWPS(Context context, String strIdUser, AnalyticsStream analyticsStream, ParkingWPSConfig parkingWPSConfig, ParkingStream parkingStream, ArrayList<ParkingWPSCupomConfig> coupons){
        this.context = context;
        this.strIdUser = strIdUser;
        this.analyticsStream = analyticsStream;
        this.parkingWPSConfig = parkingWPSConfig;
        this.parkingStream = parkingStream;
        this.coupons = coupons;
        this.mbFrameworkEstacionamentoWPSListener = new MBFrameworkEstacionamentoWPSListener() {
            @Override
            public void cartaoGravadoComBandeira(String bandeira, String ultimosDigitos, String tipo) {
                // The analytics record carries the card brand and last digits; the tipo argument
                // is not included.
                AnalyticsConfig analyticsConfig = new AnalyticsConfig("sdk: cartao gravado com bandeira", "Type: WPS, bandeira: "+bandeira+" ultimosDigitos: "+ultimosDigitos, ParkingAnalyticsType.event.toString());
                analyticsStream.sendEventAnalytics(analyticsConfig.toJson());
            }

            @Override
            public ArrayList<MBCupomEstacionamentoWPS> cuponsDisponiveis(Context context) {
                // Pauses the calling thread for one second before the list is built; an
                // interruption is only printed and the method carries on.
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                ArrayList<MBCupomEstacionamentoWPS> mbCupomEstacionamentoWPSS = new ArrayList<>();
                // When the flag is anything but "1", including null, an empty list is returned and
                // the framework receives no coupons.
                if ("1".equals(parkingWPSConfig.getShowAddCupom())){
                    for (ParkingWPSCupomConfig coupon: coupons){
                        MBCupomEstacionamentoWPS mbCupomEstacionamentoWPS = new MBCupomEstacionamentoWPS();
                        mbCupomEstacionamentoWPS.setTitulo(coupon.getTitle());
                        mbCupomEstacionamentoWPS.setIdCupom(coupon.getIdCupom());
                        mbCupomEstacionamentoWPS.setDescricao(coupon.getDescription());
                        // idPromo is parsed as an int, so a null or non-numeric value throws
                        // NumberFormatException out of this callback, since nothing here catches
                        // it.
                        mbCupomEstacionamentoWPS.setIdDescontoWps(Integer.parseInt(coupon.getIdPromo()));
                        mbCupomEstacionamentoWPS.setDataFim(coupon.getEndDate());
                        mbCupomEstacionamentoWPS.setUrlImagem(coupon.getUrlPicture());
                        mbCupomEstacionamentoWPSS.add(mbCupomEstacionamentoWPS);
                    }
                }

                return  mbCupomEstacionamentoWPSS;
            }

            @Override
            public boolean deveRealizarPagamentoComIsencaoNaNovaTabela(String ticket, int idGaragem, int idDescontoWPS, String Placa, String placa) {

                // The exemption decision depends only on the configured paymentZero flag; the
                // ticket, garage, discount and plate arguments are not consulted.
                String payment = parkingWPSConfig.getPaymentZero();
                Log.e("======================================", String.format("deveRealizarPagamentoComIsencaoNaNovaTabela - payment:%s", payment));
                return "1".equals(payment);
            }

            @Override
            public void erroAoRealizarConsulta(String ticket, String placa, String mensagem, String idCupom) {
                // Query errors are only logged to analytics; unlike payment errors, nothing is
                // sent on parkingStream.
                AnalyticsConfig analyticsConfig = new AnalyticsConfig("sdk: erro ao consultar ticket", "Type: WPS, ticket: "+ticket+" placa: "+placa+" mensagem: "+mensagem+" idCupom: "+idCupom, ParkingAnalyticsType.event.toString());
                analyticsStream.sendEventAnalytics(analyticsConfig.toJson());
            }

            @Override
            public void erroAoRealizarPagamento(String ticket, String mensagem, String idCupom, String placa, int idPromo, MBMeioPagamento.MBTipoPagamento mbTipoPagamento) {
                AnalyticsConfig analyticsConfig = new AnalyticsConfig("sdk: erro ao pagar", "Type: WPS, ticket: "+ticket+" placa: "+placa+" mensagem: "+mensagem+" idCupom: "+idCupom, ParkingAnalyticsType.event.toString());
                analyticsStream.sendEventAnalytics(analyticsConfig.toJson());

                // The fixed response "erro" tells the host that the card payment failed.
                ParkingResponseConfig parkingResponseConfig = new ParkingResponseConfig("erro");
                parkingStream.sendEventResponse(parkingResponseConfig.toJson());
            }

            @Override
            public void erroAoSolicitarPagamentoPixDoTicket(String ticket, String mensagem, String idCupom, String placa) {
                AnalyticsConfig analyticsConfig = new AnalyticsConfig("sdk: erro ao pagar pix", "Type: WPS, ticket: "+ticket+" placa: "+placa+" mensagem: "+mensagem+" idCupom: "+idCupom, ParkingAnalyticsType.event.toString());
                analyticsStream.sendEventAnalytics(analyticsConfig.toJson());

                // The PIX request failure uses the same "erro" response as a card payment failure,
                // so the host cannot tell the two apart.
                ParkingResponseConfig parkingResponseConfig = new ParkingResponseConfig("erro");
                parkingStream.sendEventResponse(parkingResponseConfig.toJson());
            }

            @Override
            public void sucessoAoExibirComprovante(Activity activity) {
                AnalyticsConfig analyticsConfig = new AnalyticsConfig("sdk: sucesso ao exibir comprovante", "Type: WPS", ParkingAnalyticsType.event.toString());
                analyticsStream.sendEventAnalytics(analyticsConfig.toJson());
                MBFrameworkEstacionamentoWPSListener.super.sucessoAoExibirComprovante(activity);
            }

            @Override
            public void sucessoAoRealizarPagamento(String saidaAteData, String ticket, String horaPagamento, int valorPagamento, int valorDesconto, String numeroRps, String serie, String idTransacao, String comprovante, String garagem, int idPromo, String idCupom, String placa, int idDescontoWPS, MBMeioPagamento.MBTipoPagamento mbTipoPagamento) {
                AnalyticsConfig analyticsConfig = new AnalyticsConfig("sdk: sucesso ao realizar pagamento do ticket", "Type: WPS, ticket: "+ticket+" placa: "+placa+" saidaAteData: "+saidaAteData+" horaPagamento: "+horaPagamento+" numeroRps: "+numeroRps+" serie: "+serie+" idTransacao: "+idTransacao+ " comprovante: "+comprovante+" garagem: "+garagem+" idPromo: "+idPromo+" idCupom: "+idCupom, ParkingAnalyticsType.event.toString());
                analyticsStream.sendEventAnalytics(analyticsConfig.toJson());

                // A successful card payment is signalled to the host by the fixed response
                // "payment_success".
                ParkingResponseConfig parkingResponseConfig = new ParkingResponseConfig("payment_success");
                parkingStream.sendEventResponse(parkingResponseConfig.toJson());
            }

            @Override
            public void sucessoAoSolicitarPagamentoPixDoTicket(String numeroTicket, String placa, String idTransacao, String linhaDigitavel, Date dateSaida, Date dateEntrada, int idPromocao, String idCupom, String tituloPromo, int  valorPagamento, int valorDesconto) {
                // The %d placeholders take the int arguments idPromocao, valorPagamento and
                // valorDesconto; the Date values are formatted with their toString form.
                AnalyticsConfig analyticsConfig = new AnalyticsConfig("sdk: sucesso ao realizar pagamento pix do ticket","Type: WPS, "+String.format("numeroTicket: %s - idTransacao: %s - qrCodePix: %s - dataHoraSaida: %s - dataHoraEntrada: %s idPromocao: %d - idCupom: %s - nomeCupomOuPromo: %s - valorPagamento: %d - valorDesconto: %d - placa: %s ", numeroTicket, idTransacao, linhaDigitavel, dateSaida, dateEntrada, idPromocao, idCupom, tituloPromo, valorPagamento, valorDesconto, placa), ParkingAnalyticsType.event.toString());
                analyticsStream.sendEventAnalytics(analyticsConfig.toJson());

                // The host receives the promotion id as a decimal string rather than a fixed
                // status, for example idPromocao 42 sends "42" and 0 sends "0".
                ParkingResponseConfig parkingResponseConfig = new ParkingResponseConfig(Integer.toString(idPromocao));
                parkingStream.sendEventResponse(parkingResponseConfig.toJson());
            }

            @Override
            public String textoBannerPromocoesDisponiveis(String arg0, int arg1, String arg2) {
                // An empty string is returned for the banner text whatever the arguments.
                return "";
            }

            @Override
            public synchronized String envioNotaFiscal(Context context, String s, int i1, int i2, String s1) {
                // A one-element array lets the reader listener, which runs later on the UI thread,
                // store the scanned text that this thread returns.
                final String[] resultadoQRcode = {null};

                final String readerApiKey = parkingWPSConfig.getReaderApiKey();
                // The key is masked in the log: null is printed as null and any other value as
                // asterisks.
                Log.e("======================================", String.format(">>> API KEY: %s", readerApiKey == null ? null : "****"));

                // Blocks this thread until the reader listener releases it
                final Semaphore semaforo = new Semaphore(1);
                ((Activity)context).runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        // The reader singleton is fetched on the UI thread, and its listener is
                        // replaced on every call, so only the latest request receives the result.
                        MBLeitorNF mbLeitorNF = MBLeitorNF.getInstance(context);

                        mbLeitorNF.setMBLeitorNFListener(new MBLeitorNFListener() {

                            @Override
                            public void completouLeituraComQrCode(String s) {
                                // Variável do QRcode
                                resultadoQRcode[0] = s;
                                // Libera o semáforo
                                semaforo.release();
                            }

                            @Override
                            public void cancelouLeituraComAcao(MBLeitorNF.TipoAcao tipoAcao) {
                                // Cancelling the reader makes the method return null.
                                resultadoQRcode[0] = null;
                                // Libera o semáforo
                                semaforo.release();
                            }
                        });

                        // Starts the reader with the key from config once the listener is in
                        // place, so a result cannot arrive before there is a listener to receive
                        // it.
                        mbLeitorNF.iniciarLeitor(readerApiKey);

                    }
                });

                try {
                    // The semaphore starts with one permit, so acquire returns at once and takes
                    // it. The loop then polls every 500 ms until a listener callback releases a
                    // permit. For example, a scan that completes after 1.2 s is seen at the 1.5 s
                    // check. If the thread is interrupted, the stack trace is printed and the
                    // current value is returned, which is null if nothing was scanned yet. Because
                    // the method is synchronized on the listener, concurrent calls run one at a
                    // time. The callback context must be an Activity, or the cast throws.
                    semaforo.acquire();
                    while(semaforo.availablePermits() <= 0){
                        Thread.sleep(500);
                    }

                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

                return resultadoQRcode[0];
            }

            @Override
            public String podePagarTicket(Context context, String s, String s1, MBMeioPagamento.MBTipoPagamento mbTipoPagamento) {
                // Returns null for every ticket and payment type.
                return null;
            }
        };
    }

    @Override
    public void payTicket() {
        // Each call registers the listeners on the shared singleton again, so the last ParkingWPS
        // that calls payTicket or showExtract receives all later callbacks.
        MBFrameworkEstacionamento mbFrameworkEstacionamento = MBFrameworkEstacionamento.getInstance(context);
        mbFrameworkEstacionamento.setWpsListener(mbFrameworkEstacionamentoWPSListener);
        mbFrameworkEstacionamento.setAnalyticsListener(this);
        mbFrameworkEstacionamento.setFirebaseListener(this);
        // The "powered by" logo is hidden only when logoHidden is "1".
        mbFrameworkEstacionamento.setEsconderLogoPoweredBy("1".equals(parkingWPSConfig.getLogoHidden()));
        // Any exception from parsing config values or starting the framework is caught and shown
        // as a long toast; in that case nothing is sent on parkingStream.
        try {
            // Parsed inside the try, so a non-numeric or null min value becomes a toast.
            mbFrameworkEstacionamento.setValorMinimoPagamentoComPromoWPS(Integer.parseInt(parkingWPSConfig.getMinValuePromo()));
            ArrayList<MBMeioPagamento> arrayList = new ArrayList<>();
            // Credit card is always offered, and always first; PIX is appended only when pixOn is
            // "1".
            arrayList.add(new MBMeioPagamento("Cartão de crédito", MBMeioPagamento.MBTipoPagamento.MBTipoPagamentoCartao));
            Boolean isPixOn = "1".equals(parkingWPSConfig.getPixOn());
            Boolean showCuponsSDK = "1".equals(parkingWPSConfig.getShowAddCupom());
            if (isPixOn){
                arrayList.add(new MBMeioPagamento("PIX", MBMeioPagamento.MBTipoPagamento.MBTipoPagamentoPix));
            }

            // The garage is built from the configured id, gateway URL, gateway password and
            // tracking id, plus the constant 5 and a fixed display name.
            final MBGaragemWPS mbGaragemWPS = new MBGaragemWPS(parkingWPSConfig.getIdGarage(), parkingWPSConfig.getUrlGateway(), parkingWPSConfig.getPasswordGateway(), 5, parkingWPSConfig.getTrackingId(), "Shopping da Ralratro");

            String mbCupomEstacionamentoId = parkingWPSConfig.getIdCupom();
            // The promo id chooses how the framework starts: "0" starts without a preselected
            // coupon, while "7", for instance, starts with a coupon whose discount id is 7. A
            // non-numeric value jumps straight to the catch.
            int mbCupomEstacionamentoIdDescontoWPS = Integer.parseInt(parkingWPSConfig.getIdPromo());
            String mbCupomEstacionamentoTitulo = parkingWPSConfig.getTitlePromo();

            Log.e("======================================", String.format("idCupom: %s, idPromo:%d, titlePromo:%s, showAddCupom:%b,", mbCupomEstacionamentoId, mbCupomEstacionamentoIdDescontoWPS, mbCupomEstacionamentoTitulo, showCuponsSDK));

            if (mbCupomEstacionamentoIdDescontoWPS == 0){
                // The start outcome reaches the user only as a toast: success shows a short fixed
                // message and failure shows the exception message.
                mbFrameworkEstacionamento.iniciarWPS(mbGaragemWPS, strIdUser, showCuponsSDK, false, "", arrayList, new Callback() {
                    @Override
                    public void onSuccess() {
                        Toast.makeText(ParkingWPS.this.context, "Framework iniciado", Toast.LENGTH_SHORT).show();
                    }

                    @Override
                    public void onError(Exception e) {
                        Toast.makeText(ParkingWPS.this.context, e.getMessage(), Toast.LENGTH_LONG).show();
                    }
                });
            }else {
                // The preselected coupon takes its id, discount id and title from config, not from
                // the coupons list.
                MBCupomEstacionamentoWPS mbCupomEstacionamentoWPS = new MBCupomEstacionamentoWPS();
                mbCupomEstacionamentoWPS.setIdCupom(mbCupomEstacionamentoId);
                mbCupomEstacionamentoWPS.setIdDescontoWps(mbCupomEstacionamentoIdDescontoWPS);
                mbCupomEstacionamentoWPS.setTitulo(mbCupomEstacionamentoTitulo);

                // Same start as the other branch, with the preselected coupon passed before the
                // flags and payment methods.
                mbFrameworkEstacionamento.iniciarWPS(mbGaragemWPS, strIdUser, mbCupomEstacionamentoWPS, showCuponsSDK, false, "", arrayList, new Callback() {
                    @Override
                    public void onSuccess() {
                        Toast.makeText(ParkingWPS.this.context, "Framework iniciado com cupom", Toast.LENGTH_SHORT).show();
                    }

                    @Override
                    public void onError(Exception e) {
                        Toast.makeText(ParkingWPS.this.context, e.getMessage(), Toast.LENGTH_LONG).show();
                    }
                });

            }

        }catch (Exception e){
            Toast.makeText(this.context, e.getMessage(), Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void showExtract() {
        // Registers the same listeners and logo setting as payTicket, so callbacks behave the same
        // while the extract is shown.
        MBFrameworkEstacionamento mbFrameworkEstacionamento = MBFrameworkEstacionamento.getInstance(context);
        mbFrameworkEstacionamento.setWpsListener(mbFrameworkEstacionamentoWPSListener);
        mbFrameworkEstacionamento.setAnalyticsListener(this);
        mbFrameworkEstacionamento.setFirebaseListener(this);
        mbFrameworkEstacionamento.setEsconderLogoPoweredBy("1".equals(parkingWPSConfig.getLogoHidden()));

        try {
            String mbCupomEstacionamentoId = parkingWPSConfig.getIdCupom();
            // The promo id is still parsed inside the try, so a non-numeric idPromo becomes a
            // toast and the extract never opens.
            int mbCupomEstacionamentoIdDescontoWPS = Integer.parseInt(parkingWPSConfig.getIdPromo());
            String mbCupomEstacionamentoTitulo = parkingWPSConfig.getTitlePromo();
            Boolean showCuponsSDK = "1".equals(parkingWPSConfig.getShowAddCupom());

            MBCupomEstacionamentoWPS mbCupomEstacionamentoWPS = new MBCupomEstacionamentoWPS();
            mbCupomEstacionamentoWPS.setIdCupom(mbCupomEstacionamentoId);
            mbCupomEstacionamentoWPS.setIdDescontoWps(mbCupomEstacionamentoIdDescontoWPS);
            mbCupomEstacionamentoWPS.setTitulo(mbCupomEstacionamentoTitulo);

            // The extract starts with the same garage construction as payTicket and the user id,
            // without the payment method list; the outcome is only shown as a toast.
            mbFrameworkEstacionamento.iniciarWPSParaExibirExtrato(new MBGaragemWPS(parkingWPSConfig.getIdGarage(), parkingWPSConfig.getUrlGateway(), parkingWPSConfig.getPasswordGateway(), 5, parkingWPSConfig.getTrackingId(), "Shopping da Ralratro"), strIdUser, false, new Callback() {
                        @Override
                        public void onSuccess() {
                            Toast.makeText(ParkingWPS.this.context, "Framework iniciado", Toast.LENGTH_SHORT).show();

                        }

                        @Override
                        public void onError(Exception e) {
                            Toast.makeText(ParkingWPS.this.context, e.getMessage(), Toast.LENGTH_LONG).show();

                        }
                    });
        }catch (Exception e){
            // Exceptions thrown while building the values or starting the extract are caught and
            // shown as a long toast.
            Toast.makeText(this.context, e.getMessage(), Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void exibiuTela(String tela, boolean cartaoGravado, String categoria, String ticket, String placa) {
        // Each screen view is sent as a screen-type analytics record whose name combines the
        // screen and ticket, with the screen name as value.
        AnalyticsConfig analyticsConfig = new AnalyticsConfig(String.format("tela: %s - ticket: %s", tela, ticket), tela, ParkingAnalyticsType.screen.toString());
        analyticsStream.sendEventAnalytics(analyticsConfig.toJson());
    }

    @Override
    public void realizouEvento(String categoria, String acao, String label, boolean cartaoGravado, String usuarioId, String ticket, String parceiroWPSId, String placa, String idPromocao, String idCupom) {
        // Each event is sent as an event-type record named by action and ticket, with the category
        // as value; the full detail, including promotion, coupon and plate, goes only to the log.
        AnalyticsConfig analyticsConfig = new AnalyticsConfig(String.format("acao: %s - ticket: %s", acao, ticket), categoria, ParkingAnalyticsType.event.toString());
        analyticsStream.sendEventAnalytics(analyticsConfig.toJson());
        Log.e("MBFrameworkEstac", String.format("realizouEvento - categoria:%s - acao:%s - label:%s - cartaoGravado:%s - codigoUsuario:%s - ticket:%s - idPromocao: %s - idCupom: %s - Placa: %s", categoria, acao, label, cartaoGravado, usuarioId, ticket, idPromocao, idCupom, placa));
    }

    /**
     * The single-argument screen callback is ignored; only the detailed variant above reports
     * analytics.
     */
    @Override
    public void exibiuTela(String s) {

    }

    /**
     * Bundle-based events are ignored; only the detailed realizouEvento variant forwards anything.
     */
    @Override
    public void realizouEvento(String s, Bundle bundle) {

    }
}
