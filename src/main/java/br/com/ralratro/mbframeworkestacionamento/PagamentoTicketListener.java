/*
 * Handles the response of a ticket payment request for the WPS ticket screen. On success it closes
 * the progress dialog, replaces the activity's ticket with the returned ParkingTicket2 while
 * keeping the old ticket number, redraws the screen, and then decides whether the payment was
 * partial. A partial card payment shows the failure message. A full payment shows the success
 * alert and, when a WPS listener is registered, reports to that listener and to both trackers with
 * card- or Pix-specific data. On failure it shows the server's message or a default connection
 * error. Both callbacks return early if the activity is finishing.
 */
package br.com.ralratro.mbframeworkestacionamento;

import android.util.Log;

import br.com.ralratro.mbframeworkestacionamento.conexao.ApiRequest;
import br.com.ralratro.mbframeworkestacionamento.conexao.RequestCallback;
import br.com.ralratro.mbframeworkestacionamento.modelo.MBMeioPagamento;
import br.com.ralratro.mbframeworkestacionamento.modelo.MBMeioPagamento.MBTipoPagamento;
import br.com.ralratro.mbframeworkestacionamento.modelo.ParkingTicket;
import br.com.ralratro.mbframeworkestacionamento.modelo.PaymentOrder;
import br.com.ralratro.mbframeworkestacionamento.modelo.ParkingTicket2;
import br.com.ralratro.mbframeworkestacionamento.util.DateUtils;
import br.com.ralratro.mbframeworkestacionamento.util.EstacionamentoAnalytics;
import br.com.ralratro.mbframeworkestacionamento.util.EventBundleBuilder;
import br.com.ralratro.mbframeworkestacionamento.util.EventTracker;

import java.math.BigDecimal;

public final class PagamentoTicketListener implements RequestCallback {

    public final PagarTicketWPSActivity activity;
    /**
     * Passed to showAlert on full payment, whether or not it is empty.
     */
    public final String mensagemSucesso;
    /**
     * Selects card or Pix reporting; a payment of any other type is not reported.
     */
    public final MBMeioPagamento.MBTipoPagamento tipoPagamento;
    /**
     * Read only on the Pix path, for the exit limit date and the transaction id.
     */
    public final PaymentOrder dadosPagamento;
    /**
     * Pix only; when null, the ticket date reported to the listener is null.
     */
    public final ParkingTicket dadosCobranca;
    /**
     * Shown on a partial card payment and, when non-empty, on a full payment that finds no WPS
     * listener.
     */
    public final String mensagemFalha;

    public PagamentoTicketListener(PagarTicketWPSActivity activity,
                                   String mensagemSucesso,
                                   MBMeioPagamento.MBTipoPagamento tipoPagamento,
                                   PaymentOrder dadosPagamento,
                                   ParkingTicket dadosCobranca,
                                   String mensagemFalha) {
        this.activity = activity;
        this.mensagemSucesso = mensagemSucesso;
        this.tipoPagamento = tipoPagamento;
        this.dadosPagamento = dadosPagamento;
        this.dadosCobranca = dadosCobranca;
        this.mensagemFalha = mensagemFalha;
    }

    @Override
    public void onSuccess(ApiRequest requisicao) {
        // The activity is closing, so no UI work is done.
        if (this.activity.isFinishing()) {
            return;
        }

        if (this.activity.progressDialog.isShowing()) {
            this.activity.progressDialog.dismiss();
        }

        ParkingTicket2 resultado = (ParkingTicket2) requisicao.result;
        // The number from the ticket held before the request is copied onto the result, so the
        // screen and the reports keep it.
        resultado.ticketNumber = this.activity.ticket.ticketNumber;

        this.activity.ticket = resultado;
        this.activity.atualizarTela();


        // The ticket now holds the values after payment, and the unpaid fare and discount decide
        // whether the payment settled it in full.
        boolean isPagementoParcial = false;
        BigDecimal desconto = new BigDecimal(this.activity.ticket.getUnpaidFareWithoutDiscount() - this.activity.ticket.getUnpaidFare());
        boolean descontoNulo = desconto.movePointLeft(2) == null;
        // First test: a nonzero discount with a positive undiscounted fare counts as partial. For
        // example, 1000 undiscounted and 700 unpaid gives a discount of 300, which is partial.
        if ((descontoNulo || desconto.movePointLeft(2).compareTo(BigDecimal.ZERO) != 0)
                && this.activity.ticket.getUnpaidFareWithoutDiscount() > 0) {
            isPagementoParcial = true;
        } else {
            desconto = new BigDecimal(this.activity.ticket.getUnpaidFareWithoutDiscount() - this.activity.ticket.getUnpaidFare());
            descontoNulo = desconto.movePointLeft(2) == null;
            // This is reached when the discount is zero or the undiscounted fare is not positive.
            // A zero discount with fare still unpaid is partial (for example, 500 and 500); 0 and
            // 0 counts as full payment.
            if ((descontoNulo || desconto.movePointLeft(2).compareTo(BigDecimal.ZERO) == 0)
                    && this.activity.ticket.getUnpaidFare() > 0) {
                isPagementoParcial = true;
            }
        }

        if(isPagementoParcial){
            //exibe uma mensagem de erro indicando que o pagamento foi parcial
            //transacao nao eh cancelada

            if (tipoPagamento.equals(MBTipoPagamento.MBTipoPagamentoCartao)) {
                // Only card payments show this message; a partial Pix payment shows nothing.
                this.activity.showError(this.activity, mensagemFalha);
            }
        } else {
            if (mensagemSucesso != null && !mensagemSucesso.isEmpty()) {
                Log.e("teste", "pagamento confirmado. deveria exibir a mensagem");
            }
            // The alert is shown even when mensagemSucesso is null or empty; the check above only
            // logs.
            this.activity.showAlert(this.activity, this.mensagemSucesso);

            // Reporting happens only when the host app registered a WPS listener; the applied
            // coupon id, if any, is passed along.
            if (MBFrameworkEstacionamento.getInstance(activity).getWPSListener() != null) {
                String idCupom = null;
                if (MBFrameworkEstacionamento.getInstance(activity).getCupomEstacionamentoWPSAplicado() != null) {
                    idCupom = MBFrameworkEstacionamento.getInstance(activity).getCupomEstacionamentoWPSAplicado().getIdCupom();
                }

                if (tipoPagamento.equals(MBTipoPagamento.MBTipoPagamentoCartao)) {
                    // The card report takes the exit limit, payment date and receipt from the
                    // refreshed ticket and the transaction code from the activity. The discount is
                    // undiscounted minus unpaid fare, and the promotion id comes from the
                    // response, or 0 when it has none.
                    MBFrameworkEstacionamento.getInstance(activity)
                            .getWPSListener()
                            .sucessoAoRealizarPagamento(DateUtils.formatDateTime(this.activity.ticket.allowedExitDate),
                                    this.activity.ticket.ticketNumber,
                                    DateUtils.formatDateTime(this.activity.ticket.paymentDate),
                                    this.activity.ticket.getUnpaidFare(),
                                    this.activity.ticket.getUnpaidFareWithoutDiscount() - this.activity.ticket.getUnpaidFare(),
                                    null,
                                    null,
                                    this.activity.codigoTransacao,
                                    this.activity.ticket.receipt,
                                    String.valueOf(this.activity.ticket.garageId),
                                    resultado.promotion != null ? resultado.promotion.getIdPromocao() : 0,
                                    idCupom,
                                    MBFrameworkEstacionamento.getInstance(activity).getPlaca(),
                                    MBFrameworkEstacionamento.getInstance(activity).getValorMinimoPagamentoComPromoWPS(), this.tipoPagamento);

                    // Event carrying the ticket, optional promotion and coupon ids, and the plate.
                    EventBundleBuilder builder = EventTracker.buildPaymentConcludedEvent(activity,
                            R.string.mb_fb_cat_estacionamento,
                            true,
                            this.activity.ticket.ticketNumber)
                            .withOptionalPromotionId(this.activity.ticket.promotion != null ? String.valueOf(this.activity.ticket.promotion.getIdPromocao()) : null)
                            .withCouponId(MBFrameworkEstacionamento.getInstance(activity).getCupomEstacionamentoWPSAplicado() != null ? MBFrameworkEstacionamento.getInstance(activity).getCupomEstacionamentoWPSAplicado().getIdCupom() : null)
                            .withPlate(MBFrameworkEstacionamento.getInstance(activity).getPlaca());

                    // Resource yes/no text telling whether the small-value-with-promotion case
                    // applied.
                    String valorPequenoComPromo = (this.activity.isValorPequenoComPromo() ? activity.getString(R.string.mb_fb_sim) : activity.getString(R.string.mb_fb_nao));
                    if (valorPequenoComPromo != null) {
                        builder.params.putString("isento_valor_pequeno", valorPequenoComPromo);
                    }

                    // A manual plate lookup is reported as "no" for plate used, and any other
                    // lookup as "yes".
                    String consultaPlaca = (MBFrameworkEstacionamento.getInstance(activity).consultaPlacaManual() ? activity.getString(R.string.mb_fb_nao) : activity.getString(R.string.mb_fb_sim));
                    builder.withPlateUsed(consultaPlaca);

                    EventTracker.trackPaymentEvent(activity, builder);

                    // The second tracker gets the ticket number, plate flag, plate and formatted
                    // promotion id.
                    EstacionamentoAnalytics.trackEventWithDetails(activity, activity.getString(R.string.mb_ga_pagar_estacionamento),
                            activity.getString(R.string.mb_ga_pagamento_realizado_com_sucesso),
                            null, "" + this.activity.ticket.ticketNumber,
                            (MBFrameworkEstacionamento.getInstance(activity).consultaPlacaManual() ? activity.getString(R.string.mb_fb_nao) : activity.getString(R.string.mb_fb_sim)),
                            MBFrameworkEstacionamento.getInstance(activity).getPlaca(),
                            this.activity.ticket.promotion != null ? PromocaoWPSFormatter.formatarIdPromocao(this.activity.ticket.promotion, new StringBuilder("")) : null);
                } else if (tipoPagamento.equals(MBTipoPagamento.MBTipoPagamentoPix)) {
                    // The Pix report takes the exit limit and transaction id from dadosPagamento,
                    // the ticket date from dadosCobranca, and the discount from the ticket's
                    // discountValue, and it passes an empty receipt.
                    MBFrameworkEstacionamento.getInstance(activity)
                            .getWPSListener()
                            .sucessoAoRealizarPagamento(DateUtils.formatDateTime(this.dadosPagamento.departureDateLimit),
                                    this.activity.ticket.ticketNumber,
                                    this.dadosCobranca != null ? DateUtils.formatDateTime(this.dadosCobranca.ticketDate) : null,
                                    this.activity.ticket.getUnpaidFare(),
                                    this.activity.ticket.discountValue,
                                    null,
                                    null,
                                    this.dadosPagamento.transactionId,
                                    "",
                                    String.valueOf(this.activity.ticket.garageId),
                                    this.activity.ticket.promotion != null ? this.activity.ticket.promotion.getIdPromocao() : 0,
                                    idCupom,
                                    MBFrameworkEstacionamento.getInstance(activity).getPlaca(),
                                    MBFrameworkEstacionamento.getInstance(activity).getValorMinimoPagamentoComPromoWPS(), MBTipoPagamento.MBTipoPagamentoPix);

                    // Pix builds its own named event directly instead of using the card
                    // payment-concluded helper.
                    EventBundleBuilder builderPix = new EventBundleBuilder(R.string.mb_fb_cat_estacionamento, activity, "pagar_estacionamento_pix_concluido")
                            .withSuccess(true)
                            .withTicket(this.activity.ticket.ticketNumber)
                            .withOptionalPromotionId(this.activity.ticket.promotion != null ? String.valueOf(this.activity.ticket.promotion.getIdPromocao()) : null)
                            .withCouponId(MBFrameworkEstacionamento.getInstance(activity).getCupomEstacionamentoWPSAplicado() != null ? MBFrameworkEstacionamento.getInstance(activity).getCupomEstacionamentoWPSAplicado().getIdCupom() : null)
                            .withPlate(MBFrameworkEstacionamento.getInstance(activity).getPlaca())
                            .withPlateUsed((MBFrameworkEstacionamento.getInstance(activity).consultaPlacaManual() ? activity.getString(R.string.mb_fb_nao) : activity.getString(R.string.mb_fb_sim)));

                    EventTracker.trackPaymentEvent(activity, builderPix);

                    EstacionamentoAnalytics.trackEventWithDetails(activity, activity.getString(R.string.mb_ga_pagar_estacionamento),
                            activity.getString(R.string.mb_ga_pagamento_pix_realizado_com_sucesso),
                            null,
                            "" + this.activity.ticket.ticketNumber,
                            (MBFrameworkEstacionamento.getInstance(activity).consultaPlacaManual() ? activity.getString(R.string.mb_fb_nao) : activity.getString(R.string.mb_fb_sim)),
                            MBFrameworkEstacionamento.getInstance(activity).getPlaca(),
                            this.activity.ticket.promotion != null ? PromocaoWPSFormatter.formatarIdPromocao(this.activity.ticket.promotion, new StringBuilder("")) : null);
                }
            } else if (this.mensagemFalha != null && !this.mensagemFalha.isEmpty()) {
                // Without a WPS listener, a non-empty failure message is shown after the success
                // alert.
                this.activity.showError(this.activity, this.mensagemFalha);
            }
        }
    }

    @Override
    public void onFailure(ApiRequest requisicao) {
        if (this.activity.isFinishing()) {
            return;
        }

        if (this.activity.progressDialog.isShowing()) {
            this.activity.progressDialog.dismiss();
        }

        // The server text is used unless it is empty; an empty "" falls back to this connection
        // error string.
        String mensagem = this.activity.getString(R.string.mb_erro_conexao_pagar_ticket_consultado);
        if (!requisicao.error.getMensagem().equalsIgnoreCase("")) {
            mensagem = requisicao.error.getMensagem();
        }

        this.activity.showError(this.activity, mensagem);
    }
}
