/*
 * Shows a pending Pix payment for a parking ticket and waits for it to settle. onCreateView reads
 * the PaymentOrder passed as "transacao_pix", binds the ticket, Pix code and amounts, and starts a
 * ConsultaPagamentoTimer. Request results arrive in onSuccess and onFailure through
 * RequestCallback. A CANCELLED ticket stops the timer and shows an error alert; PAID_AND_SYNC
 * stops it, reports success and opens the receipt; any other status leaves the timer alone. The
 * timer is cancelled in onPause and onDestroy and started again in onResume.
 */
package br.com.ralratro.mbframeworkestacionamento;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.content.res.AppCompatResources;

import br.com.ralratro.mbframeworkestacionamento.componente.ControleValorAPagarView;
import br.com.ralratro.mbframeworkestacionamento.conexao.ApiRequest;
import br.com.ralratro.mbframeworkestacionamento.conexao.PagamentosEfetuadosRequest;
import br.com.ralratro.mbframeworkestacionamento.conexao.RequestCallback;
import br.com.ralratro.mbframeworkestacionamento.modelo.MBCupomEstacionamentoWPS;
import br.com.ralratro.mbframeworkestacionamento.modelo.MBMeioPagamento;
import br.com.ralratro.mbframeworkestacionamento.modelo.ParkingTicket;
import br.com.ralratro.mbframeworkestacionamento.modelo.ParkingTicket2;
import br.com.ralratro.mbframeworkestacionamento.modelo.PaymentOrder;
import br.com.ralratro.mbframeworkestacionamento.util.DateUtils;
import br.com.ralratro.mbframeworkestacionamento.util.EstacionamentoAnalytics;
import br.com.ralratro.mbframeworkestacionamento.util.EventBundleBuilder;
import br.com.ralratro.mbframeworkestacionamento.util.EventTracker;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import java.util.ArrayList;

public class PagamentoPixFragment extends PagarPixFragment implements RequestCallback {

    /**
     * Cancelled in onDestroy when set.
     */
    public PagamentosEfetuadosRequest conexaoPix;
    /**
     * Order read from the "transacao_pix" argument; its ticket, Pix code, transactionId and
     * departureDateLimit feed the screen and the listener callbacks.
     */
    public PaymentOrder transacao;
    /**
     * Same object as transacao.ticket, set only in onCreateView when the order carries a ticket.
     */
    public ParkingTicket2 ticket;
    public ControleValorAPagarView valorAPagarView;
    /**
     * Comes from the "erroAoAplicarDesconto" argument, false when absent, and is passed to
     * bindResumo.
     */
    public boolean erroDesconto;

    /**
     * A result is ignored while the activity is finishing or while isDialogoAberto() returns true.
     */
    public void onSuccess(ApiRequest requisicao) {
        if (!requireActivity().isFinishing()) {
            if (!isDialogoAberto()) {
                // The result is cast unchecked to a list of ParkingTicket; only the first element
                // is inspected, and an empty list changes nothing.
                ArrayList<ParkingTicket> lista = (ArrayList<ParkingTicket>) requisicao.result;
                if (!lista.isEmpty()) {
                    ParkingTicket parkingTicket = lista.get(0);
                    if (parkingTicket.status.equals("CANCELLED")) {
                        // The timer is cancelled for both final statuses; for any other status it
                        // is left as it is.
                        if(timer != null){
                            timer.cancel();
                        }
                        if (MBFrameworkEstacionamento.getInstance(requireContext()).getWPSListener() != null) {
                            MBCupomEstacionamentoWPS cupomEstacionamentoWPS = MBFrameworkEstacionamento.getInstance(requireContext()).getCupomEstacionamentoWPSAplicado();
                            // Reported as a payment error with the mb_erro_conexao_pix text, the
                            // coupon id (null without a coupon), plate, minimum payment with
                            // promotion and Pix as payment type; the coupon is read before it is
                            // cleared below.
                            MBFrameworkEstacionamento.getInstance(requireContext()).getWPSListener().erroAoRealizarPagamento(ticket.ticketNumber, getString(R.string.mb_erro_conexao_pix),
                                    cupomEstacionamentoWPS != null ? cupomEstacionamentoWPS.getIdCupom() : null, MBFrameworkEstacionamento.getInstance(requireContext()).getPlaca(),
                                    MBFrameworkEstacionamento.getInstance(requireContext()).getValorMinimoPagamentoComPromoWPS(), MBMeioPagamento.MBTipoPagamento.MBTipoPagamentoPix);
                        }
                        // The applied coupon is cleared only on cancellation; the paid branch
                        // leaves it set.
                        MBFrameworkEstacionamento.getInstance(requireContext()).setCupomEstacionamentoWPSAplicado(null);
                        // Not cancelable, so the alert closes only through the OK button, handled
                        // by ReciboResultListener with the cancelled ticket.
                        MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(requireContext())
                                .setTitle(R.string.mb_atencao)
                                .setMessage(R.string.mb_erro_conexao_pix)
                                .setCancelable(false).setPositiveButton(R.string.mb_ok, new ReciboResultListener(this, parkingTicket));
                        builder.setCancelable(false);
                        builder.show();
                    } else if (parkingTicket.status.equals("PAID_AND_SYNC")) {
                        if(timer != null){
                            timer.cancel();
                        }
                        if (MBFrameworkEstacionamento.getInstance(requireContext()).getWPSListener() != null) {
                            MBCupomEstacionamentoWPS cupomEstacionamentoWPS = MBFrameworkEstacionamento.getInstance(requireContext()).getCupomEstacionamentoWPSAplicado();
                            String idCupom = cupomEstacionamentoWPS == null ? null : cupomEstacionamentoWPS.getIdCupom();
                            // Success call arguments: departure limit formatted or null, ticket
                            // number, formatted ticketDate of the returned ticket, unpaid fare,
                            // discount, transactionId, garage id as text, promotion id (0 without
                            // one), coupon id, plate, minimum payment with promotion, and Pix.
                            MBFrameworkEstacionamento.getInstance(requireContext()).getWPSListener().sucessoAoRealizarPagamento(this.transacao.departureDateLimit != null ? DateUtils.formatDateTime(this.transacao.departureDateLimit) : null,
                                    ticket.ticketNumber, DateUtils.formatDateTime(parkingTicket.ticketDate), ticket.getUnpaidFare(), ticket.discountValue, null, null, transacao.transactionId, "",
                                    String.valueOf(ticket.garageId), ticket.promotion != null ? ticket.promotion.getIdPromocao() : 0, idCupom, MBFrameworkEstacionamento.getInstance(requireContext()).getPlaca(),
                                    MBFrameworkEstacionamento.getInstance(requireContext()).getValorMinimoPagamentoComPromoWPS(), MBMeioPagamento.MBTipoPagamento.MBTipoPagamentoPix);
                        }
                        // Sends mb_fb_nao when the plate was entered manually and mb_fb_sim
                        // otherwise; the coupon can still be read here because this branch does
                        // not clear it.
                        EventTracker.trackPaymentEvent(requireContext(), new EventBundleBuilder(R.string.mb_fb_cat_estacionamento, requireContext(),
                                "pagar_estacionamento_pix_concluido").withSuccess(true).withTicket(ticket.ticketNumber)
                                .withOptionalPromotionId(ticket.promotion != null ? String.valueOf(ticket.promotion.getIdPromocao()) : null)
                                .withCouponId(MBFrameworkEstacionamento.getInstance(requireContext()).getCupomEstacionamentoWPSAplicado() != null
                                        ? MBFrameworkEstacionamento.getInstance(requireContext()).getCupomEstacionamentoWPSAplicado().getIdCupom() : null)
                                .withPlate(MBFrameworkEstacionamento.getInstance(requireContext()).getPlaca())
                                .withPlateUsed(getString(MBFrameworkEstacionamento.getInstance(requireContext()).consultaPlacaManual() ? R.string.mb_fb_nao : R.string.mb_fb_sim)));
                        EstacionamentoAnalytics.trackEventWithDetails(requireContext(), getString(R.string.mb_ga_pagar_estacionamento), getString(R.string.mb_ga_pagamento_pix_realizado_com_sucesso),
                                null, "" + ticket.ticketNumber,
                                getString(MBFrameworkEstacionamento.getInstance(requireContext()).consultaPlacaManual() ? R.string.mb_fb_nao : R.string.mb_fb_sim),
                                MBFrameworkEstacionamento.getInstance(requireContext()).getPlaca(), ticket.promotion != null ? PromocaoWPSFormatter.formatarIdPromocao(ticket.promotion, new StringBuilder("")) : null);
                        // The receipt gets the returned ticket under "recibo", "sucesso" as true
                        // and, only when a departure limit exists, its getTime() value under
                        // "saida_ate".
                        Intent intent = new Intent(requireContext(), ReciboWPSActivity.class);
                        intent.putExtra("recibo", parkingTicket);
                        intent.putExtra("sucesso", true);
                        if (transacao.departureDateLimit != null) {
                            intent.putExtra("saida_ate", transacao.departureDateLimit.getTime());
                        }
                        startActivity(intent);
                        // The result is set before finish so the calling activity receives
                        // RESULT_OK.
                        requireActivity().setResult(Activity.RESULT_OK);
                        requireActivity().finish();
                    }
                }
            }
        }
    }

    /**
     * Failures are only logged, using the request's error message or the mb_erro_conexao_pix text
     * when that message is empty; nothing is shown and the timer is not touched.
     */
    public void onFailure(ApiRequest requisicao) {
       if(!requireActivity().isFinishing() && !isDialogoAberto()){
            String mensagemErro = getString(R.string.mb_erro_conexao_pix);
            Log.e("MBFrameworkEstac", requisicao.error.getMensagem().equalsIgnoreCase("") ? mensagemErro : requisicao.error.getMensagem());
        }
    }

    @Override
    public String getCodigoPix() {
        return ticket != null ? ticket.ticketNumber : null;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.mb_pagar_ticket_estacionamento_pix_wps_frag, container, false);
        // Without arguments, or with an order lacking a ticket, the inflated layout is returned
        // unbound and no timer starts.
        if (getArguments() != null) {
            this.transacao = getArguments().getParcelable("transacao_pix");
            this.erroDesconto = getArguments().getBoolean("erroAoAplicarDesconto", false);
            if (transacao != null && transacao.ticket != null) {
                this.ticket = transacao.ticket;
                // copyButtonView, progressBar, tituloView, valorView, codigoPixView, qrCodeView
                // and timer are inherited fields.
                copyButtonView = view.findViewById(R.id.mb_ico_pagamento_pix);
                progressBar = view.findViewById(R.id.mb_progress_pagamento_pix);
                tituloView = view.findViewById(R.id.status_pagamento_pix);
                valorView = view.findViewById(R.id.detalhe_status_pagamento_pix);
                codigoPixView = view.findViewById(R.id.pagamento_codigo_pix);
                Button copyButton = view.findViewById(R.id.pagamento_botao_copiar_codigo_pix);
                copyButton.setOnClickListener(new PagamentoPixCopyClickListener(this));
                valorAPagarView = view.findViewById(R.id.valor_a_pagar_view);
                // Holds the poweredbyView image, which is hidden here and again in onViewCreated
                // when deveEsconderPoweredBy() is true.
                qrCodeView = view.findViewById(R.id.poweredbyView);
                if (MBFrameworkEstacionamento.getInstance(requireContext()).deveEsconderPoweredBy()) {
                    qrCodeView.setVisibility(View.GONE);
                }
                codigoPixView.setText(transacao.qrcodePix);
                if (ticket.ticketNumber != null) {
                    TextView numeroTicketView = view.findViewById(R.id.pagamento_numero_ticket);
                    numeroTicketView.setText(ticket.ticketNumber);
                }
                if (ticket.entryDate != null) {
                    TextView entradaTicketView = view.findViewById(R.id.pagamento_entrada_ticket);
                    entradaTicketView.setText(DateUtils.formatDateTime(ticket.entryDate));
                }

                // Detailed values are bound only when a positive minimum exists, the unpaid fare
                // is above zero but below it, and a coupon or promotion applies. Example: minimum
                // 10 and unpaid 4 with a promotion gives bindValores; unpaid 0 or 12, or no
                // minimum, gives bindResumo.
                if (MBFrameworkEstacionamento.getInstance(requireContext()).getValorMinimoPagamentoComPromoWPS() > 0 &&
                        (ticket.getUnpaidFare() > 0 && ticket.getUnpaidFare() < MBFrameworkEstacionamento.getInstance(requireContext()).getValorMinimoPagamentoComPromoWPS()) &&
                        ((MBFrameworkEstacionamento.getInstance(requireContext()).getCupomEstacionamentoWPSAplicado() != null || ticket.promotion != null))) {
                    valorAPagarView.bindValores(MBFrameworkEstacionamento.getInstance(requireContext()).getCupomEstacionamentoWPSAplicado(), ticket);
                } else {
                    valorAPagarView.bindResumo(ticket, MBFrameworkEstacionamento.getInstance(requireContext()).getCupomEstacionamentoWPSAplicado(), erroDesconto);
                }
                // views not used when paying with Pix
                valorAPagarView.cartaoView.setVisibility(View.GONE);
                valorAPagarView.divisorView.setVisibility(View.GONE);
                // An existing timer is cancelled before start so only one runs; onResume repeats
                // this and restarts the timer created here.
                if (timer == null) {
                    timer = new ConsultaPagamentoTimer(this, 5000);
                } else {
                    timer.cancel();
                }
                timer.start();
            }
        }
        return view;
    }

    @Override
    public void onDestroy() {
        // Cancelled before super.onDestroy because onSuccess and onFailure call requireActivity(),
        // which throws once the fragment is detached.
        if (timer != null) {
            timer.cancel();
        }
        if (conexaoPix != null) {
            conexaoPix.cancel();
        }
        super.onDestroy();
    }

    @Override
    public void onPause() {
        // Cancelled while paused; onResume starts it again.
        if (timer != null) {
            timer.cancel();
        }
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Same guard as onCreateView, so ticket is set whenever the screen is tracked and the
        // timer restarted.
        if (transacao != null && transacao.ticket != null) {
            EstacionamentoAnalytics.trackScreenView(requireContext(), getString(R.string.mb_ga_pagar_estacionamento_pix), ticket.ticketNumber, MBFrameworkEstacionamento.getInstance(requireContext()).getPlaca());
            EventTracker.trackScreen(requireContext(), getString(R.string.mb_fb_sw_pagar_estacionamento_pix));
            if (timer == null) {
                timer = new ConsultaPagamentoTimer(this, 5000);
            } else {
                timer.cancel();
            }
            timer.start();
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Shows the powered-by drawable unless deveEsconderPoweredBy() is true. This repeats the
        // hide done in onCreateView and also runs when onCreateView bound nothing.
        ImageView view1 = requireView().findViewById(R.id.poweredbyView);
        if (MBFrameworkEstacionamento.getInstance(requireContext()).deveEsconderPoweredBy()) {
            view1.setVisibility(View.GONE);
        } else {
            view1.setImageDrawable(AppCompatResources.getDrawable(requireContext(), R.drawable.mb_ico_estacionamento_powered_wps));
        }
    }

}
