/*
 * Shows a parking ticket's amount due and lets the user pay it by card, saved card or Pix, or
 * apply and remove coupons and promotions by querying the ticket again. onCreate binds the views,
 * and atualizarTela redraws them from three things: the ticket field, the applied coupon held by
 * MBFrameworkEstacionamento, and the erroAoAplicarDesconto flag. Each action either hands the work
 * to PagarTicketWPSPaymentRunnable when a WPS listener is registered, or starts an ApiRequest that
 * reports back through onSuccess and onFailure, which branch on the request's class. Those
 * callbacks update the ticket, notify the listener and both event trackers, then open the receipt
 * or Pix screen or show an error. consultarTicket saves the previous ticket, promotion and coupon
 * so that a failed query can restore them.
 */
package br.com.ralratro.mbframeworkestacionamento;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import br.com.ralratro.mbframeworkestacionamento.componente.ControleValorAPagarView;
import br.com.ralratro.mbframeworkestacionamento.conexao.ApiRequest;
import br.com.ralratro.mbframeworkestacionamento.conexao.CardPaymentRequest;
import br.com.ralratro.mbframeworkestacionamento.conexao.CardPaymentRequest2;
import br.com.ralratro.mbframeworkestacionamento.conexao.MetricsRequest;
import br.com.ralratro.mbframeworkestacionamento.conexao.ExemptPaymentRequest;
import br.com.ralratro.mbframeworkestacionamento.conexao.PagamentosEfetuadosRequest;
import br.com.ralratro.mbframeworkestacionamento.conexao.PixTicketRequest;
import br.com.ralratro.mbframeworkestacionamento.conexao.RequestCallback;
import br.com.ralratro.mbframeworkestacionamento.conexao.TicketValidacaoRequest;
import br.com.ralratro.mbframeworkestacionamento.modelo.EstacionamentoPreferences;
import br.com.ralratro.mbframeworkestacionamento.modelo.MBCupomEstacionamentoWPS;
import br.com.ralratro.mbframeworkestacionamento.modelo.MBMeioPagamento;
import br.com.ralratro.mbframeworkestacionamento.modelo.ParkingTicket;
import br.com.ralratro.mbframeworkestacionamento.modelo.ParkingTicket2;
import br.com.ralratro.mbframeworkestacionamento.modelo.PaymentOrder;
import br.com.ralratro.mbframeworkestacionamento.modelo.PromocaoEstacionamentoWPS;
import br.com.ralratro.mbframeworkestacionamento.util.CardUtils;
import br.com.ralratro.mbframeworkestacionamento.util.DateUtils;
import br.com.ralratro.mbframeworkestacionamento.util.EstacionamentoAnalytics;
import br.com.ralratro.mbframeworkestacionamento.util.EventBundleBuilder;
import br.com.ralratro.mbframeworkestacionamento.util.EventTracker;
import br.com.ralratro.mbframeworkestacionamento.util.NetworkUtils;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

/**
 * Receives ApiRequest results as a RequestCallback and the security-code dialog result as a
 * ResultCallback. The card form fields, layoutFormulario, layoutErros, mensagemErro and
 * progressDialog are not declared here, so they come from PagamentoCartaoBaseActivity.
 * progressDialog is replaced by a fresh dialog before each request.
 */
public class PagarTicketWPSActivity extends PagamentoCartaoBaseActivity implements RequestCallback, ResultCallback {

    public static final int NENHUM_CODIGO = 0x00;

    public AlertDialog dialogoAlerta;

    public EditText documentoPix;
    /**
     * Visibility of these containers is set by exibirMeiosPagamento from the saved payment methods
     * and then overridden by atualizarTela for zero, exempt and tariff-change cases.
     */
    public LinearLayout formularioPix, botoesFormulario, formularioCartao, layoutErrosPix;
    public ImageView poweredByView;

    public ControleValorAPagarView valorAPagarView;
    public RelativeLayout bannerDescontos;
    /**
     * Shown by atualizarTela only when the ticket carries a non-empty plate.
     */
    public View infoPlacaConsultada;

    public TextView placaConsultada;
    public TextView textoErrosPix;

    /**
     * Current ticket. It comes from the launching intent and is replaced by each successful query,
     * by the promotion list result (request 108) and, only for the duration of a query, by the
     * stripped copy that consultarTicket builds.
     */
    public ParkingTicket2 ticket;

    //Conexao
    public CardPaymentRequest2 pagamentoCartaoConexao;
    /**
     * Requests are held in fields so onDestroy can cancel them. consultaTicketConexao is
     * overwritten by each consultarTicket call, so only the latest query is cancelled.
     */
    public TicketValidacaoRequest consultaTicketConexao;
    public PixTicketRequest pagamentoPixConexao;
    public CardPaymentRequest pagamentoTicketConexao;
    /**
     * Card brand read from the saved-card preferences by carregarDadosCartao. It is passed to the
     * security-code dialog and to CardPaymentRequest when paying with the saved card.
     */
    public String bandeiraCartao;

    /**
     * Transaction id of the last card request. onFailure resets it to an empty string first, so an
     * id from an earlier attempt is not reported with a new failure.
     */
    public String codigoTransacao;

    /**
     * True when a discount could not be applied. It is read from the intent, set when a query
     * fails with code -1003, and set when a coupon is applied but the server returns promotion id
     * 0. While it is true, the small-value exemption is disabled and the banner is allowed to
     * show; the promotion list result and adicionarCupom/removerCupom clear it.
     */
    public boolean erroAoAplicarDesconto;

    /**
     * Set by fecharBanner. Once true, atualizarBanner keeps the banner hidden for the rest of this
     * activity's life.
     */
    public boolean bannerFechado;

    /**
     * Error text from the intent; it is shown through the discount action of valorAPagarView when
     * erroAoAplicarDesconto arrives true.
     */
    public String mensagemErroDesconto;

    /**
     * Promotion and coupon saved by consultarTicket(true) just before it clears them. A failed
     * query puts them back, and a successful one discards them.
     */
    public MBCupomEstacionamentoWPS cupomAnterior;
    public PromocaoEstacionamentoWPS promocaoAnterior;

    /**
     * Ticket in use before the latest consultarTicket call. onFailure restores it when a query
     * fails, and onSuccess clears it.
     */
    private ParkingTicket2 ticketAnterior;

    @Override
    public final String[] getBandeirasDisponiveis() {
        return getResources().getStringArray(R.array.mb_bandeiras_cartao);
    }

    @Override
    public final int getLayoutId() {
        return R.layout.mb_pagar_ticket_estacionamento_wps;
    }

    @Override
    public final void validarOutrosCampos() {
        //Método não utilizado.
    }

    /**
     * Asks for the security code when there is no ticket yet; otherwise the ticket's
     * requiresSecurityCode decides.
     */
    @Override
    public final boolean exigeCodigoSeguranca() {
        if (ticket != null) {
            return ticket.requiresSecurityCode;
        }

        return true;
    }

    @Override
    public final String getIdTicket() {
        if (ticket != null) {
            return ticket.ticketNumber;
        }

        return null;
    }

    /**
     * Redraws the whole screen from the ticket, so it runs after every ticket replacement. Later
     * blocks override visibility set by earlier ones: payment methods first, then the zero-amount
     * case, then the small-value exemption, then the tariff-change check. Views must already be
     * bound, and the ticket must be non-null.
     */
    public final void atualizarTela() {
        exibirMeiosPagamento();

        // ticketNumber is set unconditionally, while the entry date is formatted only when
        // present.
        textoNumeroTicket.setText(ticket.ticketNumber);
        if (ticket.entryDate != null) {
            textoEntradaTicket.setText(DateUtils.formatDateTime(ticket.entryDate));
        }

        atualizarBanner();

        // The summary gets the applied coupon and the error flag, so it can show a discount or the
        // failure to apply one.
        valorAPagarView.bindResumo(ticket, MBFrameworkEstacionamento.getInstance(this).getCupomEstacionamentoWPSAplicado(),
                                   erroAoAplicarDesconto);

        // Nothing left to pay: the card form, Pix form and separator are hidden, and the buttons
        // stay only if a discount brought the amount to zero.
        if (ticket.getUnpaidFare() <= 0) {
            layoutFormulario.setVisibility(View.GONE);
            formularioPix.setVisibility(View.GONE);
            findViewById(R.id.layout_ou).setVisibility(View.GONE);

            // Amounts are integer cents. For example, 1500 without discount minus 0 due gives
            // 1500, movePointLeft(2) turns that into 15.00, which is non-zero, so the buttons are
            // shown to send a zero payment. With no discount the difference is 0, and the buttons
            // are hidden.
            int valorDescontoWPS = ticket.getUnpaidFareWithoutDiscount() - ticket.getUnpaidFare();
            BigDecimal descontoConvertidoWPS = new BigDecimal(valorDescontoWPS).movePointLeft(2);
            if (descontoConvertidoWPS != null) {

                int desconto = ticket.getUnpaidFareWithoutDiscount() - ticket.getUnpaidFare();
                if (new BigDecimal(desconto).movePointLeft(2).compareTo(BigDecimal.ZERO) != 0) {
                    botoesFormulario.setVisibility(View.VISIBLE);
                } else {
                    botoesFormulario.setVisibility(View.GONE);
                }
            } else {
                botoesFormulario.setVisibility(View.GONE);
            }
        } else {
            exibirMeiosPagamento();
        }

        // With a plate on the ticket, the wording depends on the source: the "associated plate"
        // text is used when the framework has no plate of its own, and the "consulted plate" text
        // when it does.
        if (ticket.plate != null && !ticket.plate.isEmpty()) {
            infoPlacaConsultada.setVisibility(View.VISIBLE);
            if (MBFrameworkEstacionamento.getInstance(this).getPlaca() == null) {
                placaConsultada.setText(getString(R.string.mb_placa_associada, ticket.plate));
            } else {
                placaConsultada.setText(getString(R.string.mb_consulta_placa, ticket.plate));
            }
        } else {
            infoPlacaConsultada.setVisibility(View.GONE);
        }

        // Same test as isValorPequenoComPromo. The amount is positive but below the configured
        // minimum, and a coupon or promotion is in effect, so only the pay buttons are left. pagar
        // then skips card validation, and enviarPagamento sends an ExemptPaymentRequest instead of
        // a card charge.
        if (!erroAoAplicarDesconto && MBFrameworkEstacionamento.getInstance(this).getValorMinimoPagamentoComPromoWPS() > 0 && ticket.getUnpaidFare() > 0
                && ticket.getUnpaidFare() < MBFrameworkEstacionamento.getInstance(this).getValorMinimoPagamentoComPromoWPS()
                && (MBFrameworkEstacionamento.getInstance(this).getCupomEstacionamentoWPSAplicado() != null
                    || this.ticket.promotion != null)) {
            valorAPagarView.bindValores(MBFrameworkEstacionamento.getInstance(this).getCupomEstacionamentoWPSAplicado(), this.ticket);

            formularioPix.setVisibility(View.GONE);
            findViewById(R.id.layout_ou).setVisibility(View.GONE);
            layoutFormulario.setVisibility(View.GONE);
            botoesFormulario.setVisibility(View.VISIBLE);
        }

        // A tariff-change promotion that brings the amount to exactly 0 lets the listener decide
        // whether an exempt payment under the new table is to be made. The buttons are shown only
        // when the listener returns true.
        if (ticket.promotion != null && ticket.promotion.getTipoDesconto().equals("MUDANCA_TARIFA")
                && MBFrameworkEstacionamento.getInstance(this).getWPSListener() != null) {
            if (ticket.getUnpaidFare() == 0) {
                MBFrameworkEstacionamentoWPSListener listener = MBFrameworkEstacionamento.getInstance(this).getWPSListener();

                String ticketId = this.getIdTicket();
                int codigoGaragem = MBFrameworkEstacionamento.getInstance(this).getMBGaragemWPS().getGaragemId();
                // The promotion is known to be non-null inside this block, so idPromocao is its
                // id. The coupon id is null when no coupon is applied.
                int idPromocao = ticket.promotion != null ? ticket.promotion.getIdPromocao() : 0;
                String idCupom = (MBFrameworkEstacionamento.getInstance(this).getCupomEstacionamentoWPSAplicado() != null ? MBFrameworkEstacionamento.getInstance(this).getCupomEstacionamentoWPSAplicado().getIdCupom() : null);
                String placaUsuario = MBFrameworkEstacionamento.getInstance(this).getPlaca();

                boolean executouNovoPagamentoBaixouTabela = listener.deveRealizarPagamentoComIsencaoNaNovaTabela(ticketId, codigoGaragem, idPromocao, idCupom, placaUsuario);
                if (executouNovoPagamentoBaixouTabela) {
                    botoesFormulario.setVisibility(View.VISIBLE);
                }
            }
        }

        // Refreshes encryptedCard and maskedCard from preferences right before the saved-card
        // check below. Without this, a card saved or deleted since the ticket was loaded would be
        // shown wrongly.
        carregarDadosCartao();

        // A stored card, meaning both the encrypted and masked values are non-empty, swaps the
        // card form for the saved-card layout and hides the "save card" checkbox.
        if (!ticket.encryptedCard.equalsIgnoreCase("") && !ticket.maskedCard.equalsIgnoreCase("")) {
            layoutCartaoSalvo.setVisibility(View.VISIBLE);
            layoutSemCartao.setVisibility(View.GONE);
            checkGuardarCartao.setVisibility(View.GONE);
            editNumeroMascarado.setText(ticket.maskedCard);
        }
    }

    /**
     * Shows the forms for the payment methods saved by EstacionamentoPreferences. Everything is
     * hidden first, and each method found turns its own form back on: card shows the card form and
     * the buttons, Pix shows its form and focuses the document field.
     */
    public final void exibirMeiosPagamento() {
        ArrayList<MBMeioPagamento> meios = EstacionamentoPreferences.loadMeiosPagamento(this);


        // With an empty method list, visibility is left as the layout or an earlier call set it.
        if (!meios.isEmpty()) {
            meios = EstacionamentoPreferences.loadMeiosPagamento(this);

            botoesFormulario.setVisibility(View.GONE);
            formularioCartao.setVisibility(View.GONE);
            formularioPix.setVisibility(View.GONE);
            findViewById(R.id.layout_ou).setVisibility(View.GONE);

            for (MBMeioPagamento meio : meios) {
                if (meio.getTipo().equals(MBMeioPagamento.MBTipoPagamento.MBTipoPagamentoCartao)) {
                    formularioCartao.setVisibility(View.VISIBLE);
                    botoesFormulario.setVisibility(View.VISIBLE);
                }
                if (meio.getTipo().equals(MBMeioPagamento.MBTipoPagamento.MBTipoPagamentoPix)) {
                    formularioPix.setVisibility(View.VISIBLE);
                    documentoPix.requestFocus();
                }
            }

            // The "or" separator appears only with exactly two methods, for example one card entry
            // and one Pix entry. A single method leaves it hidden.
            if (meios.size() == 2) {
                findViewById(R.id.layout_ou).setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Small-value exemption test. For example, with a minimum of 500, 300 due and a coupon
     * applied, it returns true; with 600 due, or with no coupon and no promotion, or after a
     * discount error, it returns false. A minimum of 0 disables it.
     */
    public final boolean isValorPequenoComPromo() {
        return !erroAoAplicarDesconto && MBFrameworkEstacionamento.getInstance(this).getValorMinimoPagamentoComPromoWPS() > 0 && ticket.getUnpaidFare() > 0
                && ticket.getUnpaidFare() < MBFrameworkEstacionamento.getInstance(this).getValorMinimoPagamentoComPromoWPS()
                && (MBFrameworkEstacionamento.getInstance(this).getCupomEstacionamentoWPSAplicado() != null
                        || this.ticket.promotion != null);
    }

    /**
     * Rebinds the banner on each call, reattaches its click handler, takes its text from the
     * listener, and decides whether it shows.
     */
    public final void atualizarBanner() {
        bannerDescontos = findViewById(R.id.banner_descontos_estacionamento_include);
        bannerDescontos.setOnClickListener(this::mostrarDescontos);

        if (MBFrameworkEstacionamento.getInstance(this).getWPSListener() != null) {
            String promo = MBFrameworkEstacionamento.getInstance(this).getWPSListener().textoBannerPromocoesDisponiveis(getIdTicket(), MBFrameworkEstacionamento.getInstance(this).getMBGaragemWPS().getGaragemId(), MBFrameworkEstacionamento.getInstance(this).getPlaca());
            // An empty text from the listener leaves the description already in the layout.
            if (!promo.isEmpty()) {
                TextView descricao = findViewById(R.id.descricao_promo_estacionamento);
                descricao.setText(promo);
            }
        }

        // Shown only if the banner was not closed, no coupon is applied, promotions are available
        // and something is owed. On top of that there must be no usable promotion: none, id 0, or
        // id above 0 that neither changed the fare (fare equal to fareWithoutDiscount and not a
        // tariff change) nor applied cleanly (erroAoAplicarDesconto). For example, promotion 7
        // with both fares at 1000 and another discount type still shows the banner.
        if (!bannerFechado && MBFrameworkEstacionamento.getInstance(this).getCupomEstacionamentoWPSAplicado() == null && this.ticket.promotionsAvailable
                && this.ticket.getUnpaidFare() > 0 && (this.ticket.promotion == null || this.ticket.promotion.getIdPromocao() == 0
                || (this.ticket.promotion != null && this.ticket.promotion.getIdPromocao() > 0
                        && (this.ticket.fareWithoutDiscount == this.ticket.fare
                                && !this.ticket.promotion.getTipoDesconto().equals("MUDANCA_TARIFA")
                                || erroAoAplicarDesconto)))) {
            bannerDescontos.setVisibility(View.VISIBLE);
        } else {
            bannerDescontos.setVisibility(View.GONE);
        }
    }

    /**
     * Logs the view on both event trackers, then opens the promotion list with the current ticket.
     * The chosen ticket comes back through onActivityResult with request code 108.
     */
    private void mostrarDescontos(View v) {
        EventBundleBuilder builder = new EventBundleBuilder(R.string.mb_fb_cat_estacionamento, this, "ver_lista_de_itens")
                .withItemType(R.string.mb_fb_item_tipo_descontos_estacionamento);

        EventTracker.trackPaymentEvent(this, builder);

        EstacionamentoAnalytics.trackSimpleEvent(this, getString(R.string.mb_ga_pagar_estacionamento), getString(R.string.mb_ga_exibir_descontos_estacionamento), null);

        Intent i = new Intent(getApplicationContext(), ListarPromocoesEstacionamentoWPSActivity.class);
        i.putExtra("ticket", ticket);
        startActivityForResult(i, 108);
    }

    /**
     * Hides the banner and remembers that it was closed, so atualizarBanner does not show it
     * again.
     */
    public void fecharBanner(View v) {
        bannerDescontos.setVisibility(View.GONE);
        bannerFechado = true;
    }

    /**
     * Sends the payment through one of two requests. Under the small-value exemption it sends an
     * ExemptPaymentRequest with no card data; otherwise it builds a CardPaymentRequest2 from the
     * form. Both report to onSuccess or onFailure.
     */
    public final void enviarPagamento() {

        if (!erroAoAplicarDesconto && MBFrameworkEstacionamento.getInstance(this).getValorMinimoPagamentoComPromoWPS() > 0 && ticket.getUnpaidFare() > 0 && ticket.getUnpaidFare() < MBFrameworkEstacionamento.getInstance(this).getValorMinimoPagamentoComPromoWPS() && (MBFrameworkEstacionamento.getInstance(this).getCupomEstacionamentoWPSAplicado() != null || this.ticket.promotion != null)) {
            progressDialog = new ProgressDialog(this, R.style.MBAlertDialog);
            progressDialog.setMessage(getString(R.string.mb_enviando));
            progressDialog.setIndeterminate(true);
            progressDialog.setCancelable(false);
            progressDialog.show();

            // Hides earlier errors so that a stale message is not shown alongside the progress
            // dialog.
            layoutErros.setVisibility(View.GONE);

            new ExemptPaymentRequest(this, this, ticket, MBFrameworkEstacionamento.getInstance(this).getCodigoCliente()).execute();
        } else {
            String documento;
            String value;
            SimpleDateFormat dateFormat;

            // Reloads the saved card into the ticket before the request is built from it.
            carregarDadosCartao();

            progressDialog = new ProgressDialog(this, R.style.MBAlertDialog);
            progressDialog.setMessage(getString(R.string.mb_enviando));
            progressDialog.setIndeterminate(true);
            progressDialog.setCancelable(false);
            progressDialog.show();

            layoutErros.setVisibility(View.GONE);

            final String cpfCnpj = this.editDocumento.getText().toString();
            // An empty document field is sent as "0".
            final String documentoAjustado = this.editDocumento.length() == 0 ? "0" : cpfCnpj;
            documento = documentoAjustado;

            value = editValidade.getText().toString();
            // Converts the expiry from month/year with a slash to the same digits without it. Text
            // that does not parse is sent as an empty validity rather than stopping the payment.
            try {
                dateFormat = new SimpleDateFormat("MM/yyyy");
                Date d = dateFormat.parse(value);
                dateFormat = new SimpleDateFormat("MMyyyy");
                value = dateFormat.format(d);
            } catch (ParseException e) {
                e.printStackTrace();
                value = "";
            }

            // 1 asks the server to return an encrypted card for saving; onSuccess stores it only
            // if the checkbox is still checked.
            final int criptografar = this.checkGuardarCartao.isChecked() ? 1 : 0;

            final String nomeCartao = this.editNomeImpresso.getText().toString().trim();
            pagamentoCartaoConexao = new CardPaymentRequest2(this, this, ticket, MBFrameworkEstacionamento.getInstance(this).getCodigoCliente(), nomeCartao);
            // Card fields are filled only while the card form is visible. Otherwise the request
            // carries just an empty brand, as when paying a zero amount with the form hidden.
            if (this.layoutFormulario.getVisibility() == View.VISIBLE) {
                pagamentoCartaoConexao.cardNumber = this.editNumeroCartao.getText().toString();
                pagamentoCartaoConexao.validity = value;
                pagamentoCartaoConexao.securityCode = this.editCodigoSeguranca.getText().toString();
                pagamentoCartaoConexao.cpfCnpj = documento;
                pagamentoCartaoConexao.encryptCard = criptografar;
                pagamentoCartaoConexao.cardBrand = getBandeira().toLowerCase();
            } else {
                pagamentoCartaoConexao.cardBrand = "".toLowerCase();
            }

            pagamentoCartaoConexao.execute();

        }

    }

    /**
     * Queries the ticket again from the server. The current ticket is saved in ticketAnterior, and
     * a new one carrying only the number, plus possibly a promotion, is sent. The reply arrives in
     * onSuccess or onFailure for TicketValidacaoRequest.
     */
    public final void consultarTicket(boolean desconsiderandoDesconto) {

        ParkingTicket2 ticketAtual = ticket;
        ticketAnterior = ticketAtual;
        String ticketNumber = ticketAtual.ticketNumber;
        // The old fare, card and promotion data do not carry over; the server reply fills them in.
        ParkingTicket2 novoTicket = new ParkingTicket2();
        novoTicket.ticketNumber = ticketNumber;

        // With true (from removerCupom), the current promotion and coupon are saved and then
        // cleared, so the query runs without any discount; onFailure puts them back.
        if (desconsiderandoDesconto) {
            promocaoAnterior = ticketAtual.promotion;
            cupomAnterior = MBFrameworkEstacionamento.getInstance(this).getCupomEstacionamentoWPSAplicado();

            novoTicket.promotion = null;
            MBFrameworkEstacionamento.getInstance(this).setCupomEstacionamentoWPSAplicado(null);
        } else {
            // With false, the coupon's own promotion, if it has one, is sent unless a discount
            // error is pending. After a -1003 failure this makes the retry run without that
            // promotion.
            if (!erroAoAplicarDesconto && MBFrameworkEstacionamento.getInstance(this).getCupomEstacionamentoWPSAplicado() != null && MBFrameworkEstacionamento.getInstance(this).getCupomEstacionamentoWPSAplicado().getPromocaoDoCupomSeHouver() != null) {
                novoTicket.promotion = MBFrameworkEstacionamento.getInstance(this).getCupomEstacionamentoWPSAplicado().getPromocaoDoCupomSeHouver();
            }
        }

        ticket = novoTicket;

        String idPromocao = ticket.promotion != null ? String.valueOf(ticket.promotion.getIdPromocao()) : null;
        String idCupom = (MBFrameworkEstacionamento.getInstance(this).getCupomEstacionamentoWPSAplicado() != null ? MBFrameworkEstacionamento.getInstance(this).getCupomEstacionamentoWPSAplicado().getIdCupom() : null);

        boolean consultaPlacaManual = MBFrameworkEstacionamento.getInstance(this).consultaPlacaManual();
        // consultaPlacaManual true maps to the mb_fb_nao string and false to mb_fb_sim. The same
        // mapping is used in every event in this class.
        String textoConsultaPlacaManual = getString((consultaPlacaManual ? R.string.mb_fb_nao : R.string.mb_fb_sim));

        EventTracker.trackPaymentEvent(this, EventTracker.buildConsultItemEvent(this, ticket.ticketNumber, textoConsultaPlacaManual, R.string.mb_fb_cat_estacionamento)
                .withOptionalPromotionId(idPromocao)
                .withCouponId(idCupom)
                .withPlate(MBFrameworkEstacionamento.getInstance(this).getPlaca()));

        String promotionText = ticket.promotion != null ? PromocaoWPSFormatter.formatarIdPromocao(ticket.promotion, new StringBuilder("")) : null;

        EstacionamentoAnalytics.trackEventWithDetails(this, getString(R.string.mb_ga_pagar_estacionamento), getString(R.string.mb_ga_consultar_ticket),
                null, "" + ticket.ticketNumber, getString((MBFrameworkEstacionamento.getInstance(this).consultaPlacaManual() ? R.string.mb_fb_nao : R.string.mb_fb_sim)), MBFrameworkEstacionamento.getInstance(this).getPlaca(), promotionText);
        progressDialog = new ProgressDialog(this, R.style.MBAlertDialog);
        progressDialog.setMessage(getString(R.string.mb_consultando));
        progressDialog.setIndeterminate(true);
        progressDialog.setCancelable(false);
        progressDialog.show();
        // The query is sent with the stripped ticket, so the field already holds it while the
        // request is running.
        consultaTicketConexao = new TicketValidacaoRequest(this, this, ticket, MBFrameworkEstacionamento.getInstance(this).getCodigoCliente());
        consultaTicketConexao.execute();
    }

    /**
     * Binds the views and draws the screen from the intent's ticket. It returns early, before any
     * view lookup, when there is no intent or no ticket.
     */
    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getIntent() == null) {
            return;
        }

        // Reads the ticket and the discount-error state handed over by the caller; the flag
        // defaults to false.
        ticket = getIntent().getExtras().getParcelable("ticket");
        erroAoAplicarDesconto = getIntent().getBooleanExtra("erroAoAplicarDesconto", false);
        mensagemErroDesconto = getIntent().getStringExtra("mensagemErroAoAplicarDesconto");

        if (ticket == null) {
            return;
        }

        botoesFormulario = findViewById(R.id.pagamento_wraper_botoes_formulario);

        poweredByView = findViewById(R.id.poweredbyView);

        if (MBFrameworkEstacionamento.getInstance(this).deveEsconderPoweredBy()) {
            poweredByView.setVisibility(View.GONE);
        }

        bandeiraCartao = "";
        placaConsultada = findViewById(R.id.placa_consultada);
        infoPlacaConsultada = findViewById(R.id.info_placa_consultada);

        formularioCartao = findViewById(R.id.pagamento_formulario);
        textoErrosPix = findViewById(R.id.pagamento_texto_erros_pix);
        layoutErrosPix = findViewById(R.id.pagamento_layout_erros_pix);

        documentoPix = findViewById(R.id.pagamento_documento_pix);
        formularioPix = findViewById(R.id.pagamento_formulario_pix);

        valorAPagarView = findViewById(R.id.valor_a_pagar_view);
        // A discount error from the caller is shown right away, with a listener that presents the
        // same message.
        if (erroAoAplicarDesconto) {
            valorAPagarView.setDescontoAction(mensagemErroDesconto, new ErroCupomClickListener(this, mensagemErroDesconto));
        }

        // The add-coupon row follows the framework's coupon setting, and removerCupom reapplies
        // the same rule.
        if (MBFrameworkEstacionamento.getInstance(this).isAdicaoCupomAtivado()) {
            valorAPagarView.adicionarCupomLayout.setVisibility(View.VISIBLE);
        } else {
            valorAPagarView.adicionarCupomLayout.setVisibility(View.GONE);
        }

        // Brands are configured before atualizarTela, which draws the card form and the saved
        // card.
        configurarBandeiras();

        atualizarTela();

    }

    /**
     * Cancels the pending consulta and card requests and closes open dialogs before the activity
     * is torn down. onSuccess and onFailure also return early once the activity is finishing.
     */
    @Override
    public final void onDestroy() {
        if (pagamentoCartaoConexao != null) {
            pagamentoCartaoConexao.cancel();
            pagamentoCartaoConexao = null;
        }

        if (consultaTicketConexao != null) {
            consultaTicketConexao.cancel();
            consultaTicketConexao = null;
        }

        if (pagamentoTicketConexao != null) {
            pagamentoTicketConexao.cancel();
            pagamentoTicketConexao = null;
        }

        if (dialogoAlerta != null && dialogoAlerta.isShowing()) {
            dialogoAlerta.dismiss();
        }

        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }

        super.onDestroy();
    }

    @Override
    public final void onSuccess(ApiRequest request) {
        // Results that arrive after finish() are ignored, so that views and dialogs of a closing
        // activity are not touched.
        if (isFinishing()) {
            return;
        }

        if (progressDialog.isShowing()) {
            progressDialog.dismiss();
        }


        // Pix order created: the order is linked to the ticket, the listener and trackers are
        // told, and the Pix screen opens with request code 110.
        if (request instanceof PixTicketRequest) {

            PaymentOrder paymentOrder = (PaymentOrder) request.result;

            // The Pix screen receives the ticket through the order.
            paymentOrder.ticket = ticket;

            // Listener notice, events and enviarPagamentoTicket run only when a WPS listener is
            // registered; the Pix screen opens either way.
            if (MBFrameworkEstacionamento.getInstance(this).getWPSListener() != null) {
                int idPromocao = ticket.promotion != null ? ticket.promotion.getIdPromocao() : 0;

                String idCupom = null;
                String tituloCupom = null;
                if (MBFrameworkEstacionamento.getInstance(this).getCupomEstacionamentoWPSAplicado() != null) {
                    idCupom = MBFrameworkEstacionamento.getInstance(this).getCupomEstacionamentoWPSAplicado().getIdCupom();
                    tituloCupom = MBFrameworkEstacionamento.getInstance(this).getCupomEstacionamentoWPSAplicado().getTitulo();
                }

                MBFrameworkEstacionamento.getInstance(this).getWPSListener().sucessoAoSolicitarPagamentoPixDoTicket(ticket.ticketNumber,
                        MBFrameworkEstacionamento.getInstance(this).getPlaca(),
                        paymentOrder.transactionId,
                        paymentOrder.qrcodePix,
                        paymentOrder.departureDateLimit,
                        ticket.entryDate,
                        idPromocao,
                        idCupom,
                        tituloCupom,
                        ticket.getUnpaidFare(),
                        ticket.discountValue);

                MBCupomEstacionamentoWPS cupom = MBFrameworkEstacionamento.getInstance(this).getCupomEstacionamentoWPSAplicado();

                String idCupomAplicado = cupom != null ? cupom.getIdCupom() : null;

                boolean placaManual = MBFrameworkEstacionamento.getInstance(this).consultaPlacaManual();
                String consultaPlacaManual = getString((placaManual ? R.string.mb_fb_nao : R.string.mb_fb_sim));

                EventBundleBuilder builder = new EventBundleBuilder(R.string.mb_fb_cat_estacionamento, this, "solicitar_pgto_estac_pix_concluido");

                EventBundleBuilder
                        eventoConcluido = builder.withTicket(ticket.ticketNumber).withSuccess(true)
                            .withOptionalPromotionId(ticket.promotion != null ? String.valueOf(ticket.promotion.getIdPromocao()) : null).withCouponId(idCupomAplicado)
                            .withPlate(MBFrameworkEstacionamento.getInstance(this).getPlaca()).withPlateUsed(consultaPlacaManual);

                EventTracker.trackPaymentEvent(this, eventoConcluido);

                String promocao = this.ticket.promotion != null ? PromocaoWPSFormatter.formatarIdPromocao(this.ticket.promotion, new StringBuilder("")) : null;

                EstacionamentoAnalytics.trackEventWithDetails(this, getString(R.string.mb_ga_pagar_estacionamento), getString(R.string.mb_ga_solicitou_pagamento_pix_com_sucesso),
                        getString(R.string.mb_ga_label_pix), "" + ticket.ticketNumber, getString((MBFrameworkEstacionamento.getInstance(this).consultaPlacaManual() ? R.string.mb_fb_nao : R.string.mb_fb_sim)),
                        MBFrameworkEstacionamento.getInstance(this).getPlaca(), promocao);

                // false and null mark this report as a success without an error message.
                enviarPagamentoTicket(request, false, null, MBFrameworkEstacionamento.getInstance(this).getCodigoCliente());
            }

            Intent i = new Intent(getApplicationContext(), PagarTicketPixWPSActivity.class);
            i.putExtra("transacao_pix", paymentOrder);
            i.putExtra("erroAoAplicarDesconto", erroAoAplicarDesconto);
            startActivityForResult(i, 110);
        } else if (request instanceof TicketValidacaoRequest) { // Consulta ticket
            // The server reply becomes the ticket, and the number is copied over from the sent
            // ticket. The saved previous state is no longer needed, so it is dropped.
            ParkingTicket2 resultado = (ParkingTicket2) request.result;
            resultado.ticketNumber = ticket.ticketNumber;
            ticket = resultado;

            promocaoAnterior = null;
            cupomAnterior = null;
            ticketAnterior = null;

            MBCupomEstacionamentoWPS cupom = MBFrameworkEstacionamento.getInstance(this).getCupomEstacionamentoWPSAplicado();

            // Gives the returned promotion the title of the coupon's promotion.
            if (cupom != null && cupom.getPromocaoDoCupomSeHouver() != null && ticket.promotion != null) {
                ticket.promotion.setTitulo(cupom.getPromocaoDoCupomSeHouver().getTitulo());

            }

            // A coupon is applied but the server returned promotion id 0, so the coupon did not
            // take effect. The flag makes the screen show the discount error and re-enables the
            // banner.
            if (MBFrameworkEstacionamento.getInstance(this).getCupomEstacionamentoWPSAplicado() != null && ticket.promotion != null
                    && ticket.promotion.getIdPromocao() == 0) {
                erroAoAplicarDesconto = true;
            }

            // Redraw happens before the events so the screen updates even if tracking is slow.
            atualizarTela();

            EventBundleBuilder builder = EventTracker.buildConsultItemConcludedDetailedEvent(R.string.mb_fb_cat_estacionamento, this, ticket.ticketNumber,
                    ticket.promotion != null ? String.valueOf(ticket.promotion.getIdPromocao()) : null,
                    cupom != null ? cupom.getIdCupom() : null,
                    MBFrameworkEstacionamento.getInstance(this).getPlaca(),
                    getString((MBFrameworkEstacionamento.getInstance(this).consultaPlacaManual() ? R.string.mb_fb_nao : R.string.mb_fb_sim)), true);
            EventTracker.trackPaymentEvent(this, builder);

            String promotionText = ticket.promotion != null ? PromocaoWPSFormatter.formatarIdPromocao(ticket.promotion, new StringBuilder("")) : null;

            EstacionamentoAnalytics.trackEventWithDetails(this, getString(R.string.mb_ga_pagar_estacionamento), getString(R.string.mb_ga_sucesso_ao_consultar_ticket),
                    null, "" + ticket.ticketNumber, getString((MBFrameworkEstacionamento.getInstance(this).consultaPlacaManual() ? R.string.mb_fb_nao : R.string.mb_fb_sim)),
                    ticket.plate, promotionText);

            // Metrics are sent only when a non-empty tracking id is configured.
            if (MBFrameworkEstacionamento.getInstance(this).getTrackingId() != null && !MBFrameworkEstacionamento.getInstance(this).getTrackingId().isEmpty()) {

                (new MetricsRequest(this, request, "consulta_ticket", MBFrameworkEstacionamento.getInstance(this).getCodigoCliente(), ticket.ticketNumber)).execute();

            }

        } else {
            // Payment done: the reply's message, dates, receipt and encrypted card are merged into
            // the current ticket, keeping its fare and promotion for the receipt and the events.
            ParkingTicket2 resultado = (ParkingTicket2) request.result;
            // An empty server message is replaced with the generic unexpected-error text.
            if (resultado.message2 != null && !resultado.message2.equalsIgnoreCase("")) {
                ticket.message2 = resultado.message2;
            } else {
                ticket.message2 = getString(R.string.mb_erro_conexao_inesperado);
            }

            // An exit date whose time is 0 is treated as absent and not copied.
            if (resultado.exitDate != null) {
                long time = resultado.exitDate.getTime();
                if (time != 0L) {
                    ticket.exitDate = new Date(time);
                }
            }

            if (resultado.paymentDate != null) {
                ticket.setPaymentDate(resultado.paymentDate.getTime());
            }

            ticket.receipt = resultado.receipt;
            ticket.encryptedCard = resultado.encryptedCard;
            // The card is saved only for a CardPaymentRequest2 made with "save card" checked that
            // returned a non-empty encrypted card.
            if (request instanceof CardPaymentRequest2 && checkGuardarCartao.isChecked() && !ticket.encryptedCard.equalsIgnoreCase("")) {

                String codigoCliente = MBFrameworkEstacionamento.getInstance(this).getCodigoCliente();
                String cartaoCriptografado = ticket.encryptedCard;
                String numeroCartao = editNumeroCartao.getText().toString();
                String bandeira = getBandeira();
                // Writes to the same per-client preferences file that carregarDadosCartao reads
                // and atualizarFormulario clears. commit writes synchronously.
                SharedPreferences.Editor editor = getSharedPreferences("CARTAOWPS" + codigoCliente, MODE_PRIVATE).edit();
                editor.putString("CARTAOCRIPTOGRAFADO", cartaoCriptografado);
                // Only the last four digits of the typed number are kept, so 4111111111111111 is
                // stored as XXXX-XXXX-XXXX-1111.
                editor.putString("CARTAOMASCARADO", "XXXX-XXXX-XXXX-" + CardUtils.lastFourDigits(numeroCartao));
                editor.putString("BANDEIRACARTAO", bandeira);
                editor.commit();

                EventBundleBuilder builder = new EventBundleBuilder(R.string.mb_fb_cat_estacionamento, this, "salvar_item");

                builder = builder.withItemType(R.string.mb_fb_item_tipo_cartao_de_credito).withSuccess(true);

                if (ticket.ticketNumber != null) {
                    builder = builder.withTicket(ticket.ticketNumber);
                }

                builder = builder.withOptionalPromotionId(ticket.promotion != null ? String.valueOf(ticket.promotion.getIdPromocao()) : null)
                        .withCouponId(MBFrameworkEstacionamento.getInstance(this).getCupomEstacionamentoWPSAplicado() != null ? MBFrameworkEstacionamento.getInstance(this).getCupomEstacionamentoWPSAplicado().getIdCupom() : null)
                        .withPlate(MBFrameworkEstacionamento.getInstance(this).getPlaca());

                EventTracker.trackPaymentEvent(this, builder);

                String promocao = ticket.promotion != null ? PromocaoWPSFormatter.formatarIdPromocao(ticket.promotion, new StringBuilder("")) : null;

                EstacionamentoAnalytics.trackEventWithDetails(this, getString(R.string.mb_ga_pagar_estacionamento),
                        getString(R.string.mb_ga_cartao_gravado), null, "" + ticket.ticketNumber, "",
                        MBFrameworkEstacionamento.getInstance(this).getPlaca(), promocao);

                if (MBFrameworkEstacionamento.getInstance(this).getWPSListener() != null) {
                    MBFrameworkEstacionamento.getInstance(this).getWPSListener().cartaoGravadoComBandeira(getBandeira(), CardUtils.lastFourDigits(editNumeroCartao.getText().toString()), MBFrameworkEstacionamento.getInstance(this).getPlaca());
                }
            }

            // The two card request classes expose the transaction id differently. Any other
            // request, such as the exempt one, leaves it as it was.
            if (request instanceof CardPaymentRequest2) {
                codigoTransacao = ((CardPaymentRequest2) request).getTransactionId();
            } else if (request instanceof CardPaymentRequest) {
                codigoTransacao = ((CardPaymentRequest) request).transactionId;
            }

            if (MBFrameworkEstacionamento.getInstance(this).getWPSListener() != null) {
                String idCupomAplicado = null;
                MBCupomEstacionamentoWPS cupom = MBFrameworkEstacionamento.getInstance(this).getCupomEstacionamentoWPSAplicado();

                if (cupom != null) {
                    idCupomAplicado = cupom.getIdCupom();
                }

                int idPromocao = ticket.promotion != null ? ticket.promotion.getIdPromocao() : 0;
                // The discount passed is the difference in cents between the fare without discount
                // and the fare due. For example, 1500 and 1000 give 500.
                MBFrameworkEstacionamento.getInstance(this).getWPSListener().sucessoAoRealizarPagamento(DateUtils.formatDateTime(ticket.allowedExitDate), ticket.ticketNumber, DateUtils.formatDateTime(ticket.paymentDate), ticket.getUnpaidFare(), (ticket.getUnpaidFareWithoutDiscount() - ticket.getUnpaidFare()), null, null, codigoTransacao, ticket.receipt, String.valueOf(ticket.garageId), idPromocao, idCupomAplicado, MBFrameworkEstacionamento.getInstance(this).getPlaca(), MBFrameworkEstacionamento.getInstance(this).getValorMinimoPagamentoComPromoWPS(), MBMeioPagamento.MBTipoPagamento.MBTipoPagamentoCartao);
            }

            String isentoValorPequeno = getString(isValorPequenoComPromo() ? R.string.mb_fb_sim : R.string.mb_fb_nao);

            EventBundleBuilder pagamentoConcluido = EventTracker.buildPaymentConcludedEvent(this, R.string.mb_fb_cat_estacionamento, true, ticket.ticketNumber)
                    .withOptionalPromotionId(ticket.promotion != null ? String.valueOf(ticket.promotion.getIdPromocao()) : null)
                    .withCouponId(MBFrameworkEstacionamento.getInstance(this).getCupomEstacionamentoWPSAplicado() != null ? MBFrameworkEstacionamento.getInstance(this).getCupomEstacionamentoWPSAplicado().getIdCupom() : null)
                    .withPlate(MBFrameworkEstacionamento.getInstance(this).getPlaca());
            if (isentoValorPequeno != null) {
                pagamentoConcluido.params.putString("isento_valor_pequeno", isentoValorPequeno);
            }

            EventTracker.trackPaymentEvent(this, pagamentoConcluido.withPlateUsed(getString((MBFrameworkEstacionamento.getInstance(this).consultaPlacaManual() ? R.string.mb_fb_nao : R.string.mb_fb_sim))));

            String promocao = ticket.promotion != null ? PromocaoWPSFormatter.formatarIdPromocao(ticket.promotion, new StringBuilder("")) : null;

            EstacionamentoAnalytics.trackEventWithDetails(this, getString(R.string.mb_ga_pagar_estacionamento),
                    getString(R.string.mb_ga_pagamento_realizado_com_sucesso), null, "" + ticket.ticketNumber,
                    getString((MBFrameworkEstacionamento.getInstance(this).consultaPlacaManual() ? R.string.mb_fb_nao : R.string.mb_fb_sim)),
                    MBFrameworkEstacionamento.getInstance(this).getPlaca(), promocao);

            // The coupon is cleared only after the listener and events have read it, so they still
            // report the coupon that was used.
            enviarPagamentoTicket(request, false, null, MBFrameworkEstacionamento.getInstance(this).getCodigoCliente());
            MBFrameworkEstacionamento.getInstance(this).setCupomEstacionamentoWPSAplicado(null);

            // Moves on to the receipt with the updated ticket and closes this screen.
            Intent intent = new Intent(getApplicationContext(), ComprovantePagamentoEstacionamentoActivity.class);
            intent.putExtra("ticket", ticket);
            startActivity(intent);
            finish();
        }

    }

    @Override
    public final void onFailure(ApiRequest request) {
        if (isFinishing()) {
            return;
        }

        codigoTransacao = "";
        if (request instanceof PixTicketRequest) {
            String mensagemErroPadrao = getString(R.string.mb_erro_conexao_inesperado);

            // The server message is used when non-empty; otherwise the generic unexpected-error
            // text.
            String erro = !request.error.getMensagem().equalsIgnoreCase("") ? request.error.getMensagem() : mensagemErroPadrao;
            int codigoErro = ((PixTicketRequest) request).errorCode;

            // Código 49: consulta os pagamentos já efetuados antes de exibir o erro
            if (codigoErro == 49) {
                // Returns with the progress dialog still shown and without notifying the listener
                // or sending events; PagarTicketWPSCallback receives the message for later
                // display.
                PagamentosEfetuadosRequest pagamentos = new PagamentosEfetuadosRequest(this, new PagarTicketWPSCallback(this, erro), MBFrameworkEstacionamento.getInstance(this).getCodigoCliente());
                pagamentos.execute();
                return;
            }

            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }

            showError(this, erro);

            MBCupomEstacionamentoWPS cupom = MBFrameworkEstacionamento.getInstance(this).getCupomEstacionamentoWPSAplicado();
            if (MBFrameworkEstacionamento.getInstance(this).getWPSListener() != null) {
                String idCupomAplicado = MBFrameworkEstacionamento.getInstance(this).getCupomEstacionamentoWPSAplicado() != null ? MBFrameworkEstacionamento.getInstance(this).getCupomEstacionamentoWPSAplicado().getIdCupom() : null;
                MBFrameworkEstacionamento.getInstance(this).getWPSListener().erroAoSolicitarPagamentoPixDoTicket(ticket.ticketNumber, erro, idCupomAplicado, MBFrameworkEstacionamento.getInstance(this).getPlaca());
            }

            EventBundleBuilder builder = new EventBundleBuilder(R.string.mb_fb_cat_estacionamento, this, "solicitar_pgto_estac_pix_concluido");

            boolean placaManual = MBFrameworkEstacionamento.getInstance(this).consultaPlacaManual();
            String consultaPlacaManual = getString((placaManual ? R.string.mb_fb_nao : R.string.mb_fb_sim));

            EventBundleBuilder eventoConcluido = builder.withTicket(ticket.ticketNumber).withSuccess(false)
                    .withOptionalPromotionId(ticket.promotion != null ? String.valueOf(ticket.promotion.getIdPromocao()) : null)
                    .withCouponId(cupom != null ? cupom.getIdCupom() : null).withPlate(MBFrameworkEstacionamento.getInstance(this).getPlaca())
                    .withPlateUsed(consultaPlacaManual);

            EventTracker.trackPaymentEvent(this, eventoConcluido);

            String promocaoGaText = ticket.promotion != null ? PromocaoWPSFormatter.formatarIdPromocao(ticket.promotion, new StringBuilder("")) : null;

            EstacionamentoAnalytics.trackEventWithDetails(this, getString(R.string.mb_ga_pagar_estacionamento),
                    getString(R.string.mb_ga_erro_ao_solicitar_pagamento_pix), erro, "" + ticket.ticketNumber,
                    getString((MBFrameworkEstacionamento.getInstance(this).consultaPlacaManual() ? R.string.mb_fb_nao : R.string.mb_fb_sim)), MBFrameworkEstacionamento.getInstance(this).getPlaca(), promocaoGaText);

            // true with the message marks this report as a failure.
            enviarPagamentoTicket(request, true, erro, MBFrameworkEstacionamento.getInstance(this).getCodigoCliente());
            return;
        }

        if (request instanceof TicketValidacaoRequest) { // Consulta ticket
            String mensagemErroPadrao;
            String erro;
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }

            // Puts back the ticket that was in use before the stripped copy sent by
            // consultarTicket.
            if (ticketAnterior != null) {
                ticket = ticketAnterior;
                ticketAnterior = null;
            }

            // On code -1003 the discount is flagged as failed and the ticket is queried again at
            // once. Because erroAoAplicarDesconto is now true, the retry does not send the
            // coupon's promotion.
            if (request.error.codigo == -1003) {
                erroAoAplicarDesconto = true;
                consultarTicket(false);
                mensagemErroPadrao = request.error.getMensagem();
                erro = mensagemErroPadrao;
                // The server's message becomes the discount error shown in the summary, and
                // tapping it shows the same text.
                valorAPagarView.setDescontoAction(mensagemErroPadrao, new ErroCupomClickListener(this, mensagemErroPadrao));

                EventBundleBuilder builderErroAoConsultar = EventTracker.buildConsultItemConcludedDetailedEvent(R.string.mb_fb_cat_estacionamento, this, ticket.ticketNumber,
                        ticket.promotion != null ? String.valueOf(ticket.promotion.getIdPromocao()) : null,
                        (MBFrameworkEstacionamento.getInstance(this).getCupomEstacionamentoWPSAplicado() != null ? MBFrameworkEstacionamento.getInstance(this).getCupomEstacionamentoWPSAplicado().getIdCupom() : null),
                        mensagemErroPadrao,
                        getString((MBFrameworkEstacionamento.getInstance(this).consultaPlacaManual() ? R.string.mb_fb_nao : R.string.mb_fb_sim)), false);

                EventTracker.trackPaymentEvent(this, builderErroAoConsultar);

                String promocaoGaText = ticket.promotion != null ? PromocaoWPSFormatter.formatarIdPromocao(ticket.promotion, new StringBuilder("")) : null;

                EstacionamentoAnalytics.trackEventWithDetails(this, getString(R.string.mb_ga_pagar_estacionamento),
                        getString(R.string.mb_ga_erro_ao_consultar_ticket), mensagemErroPadrao, "" + ticket.ticketNumber,
                        getString((MBFrameworkEstacionamento.getInstance(this).consultaPlacaManual() ? R.string.mb_fb_nao : R.string.mb_fb_sim)),
                        MBFrameworkEstacionamento.getInstance(this).getPlaca(), promocaoGaText);
            } else {
                // Any other failure: the promotion and coupon cleared by consultarTicket(true) are
                // restored before the message is chosen, so the coupon check below sees the
                // restored coupon.
                if (promocaoAnterior != null) {
                    ticket.promotion = promocaoAnterior;
                }

                if (cupomAnterior != null) {
                    MBFrameworkEstacionamento.getInstance(this).setCupomEstacionamentoWPSAplicado(cupomAnterior);
                }
                promocaoAnterior = null;
                cupomAnterior = null;

                // The message is chosen from what was being attempted. While the remove row is
                // visible it reads "no internet" when offline, then "remove coupon" if a coupon is
                // applied, else "remove discount". When the remove row is hidden it reads "apply
                // coupon".
                mensagemErroPadrao = this.valorAPagarView.removerCupomLayout.getVisibility() == View.VISIBLE ? !NetworkUtils.isNetworkAvailable(this) ? getString(R.string.mb_sem_internet)
                        : MBFrameworkEstacionamento.getInstance(this).getCupomEstacionamentoWPSAplicado() != null ? getString(R.string.mb_erro_conexao_remover_cupom)
                                : getString(R.string.mb_erro_conexao_remover_desconto) : getString(R.string.mb_erro_conexao_aplicar_cupom);

                showError(this, mensagemErroPadrao);

                // The user sees the chosen local message, while the event logs the server's
                // message when there is one.
                erro = !request.error.getMensagem().equalsIgnoreCase("") ? request.error.getMensagem() : mensagemErroPadrao;

                EventBundleBuilder builderCodigoErro = EventTracker.buildConsultItemConcludedDetailedEvent(R.string.mb_fb_cat_estacionamento, this, ticket.ticketNumber,
                        ticket.promotion != null ? String.valueOf(ticket.promotion.getIdPromocao()) : null,
                        MBFrameworkEstacionamento.getInstance(this).getCupomEstacionamentoWPSAplicado() != null ? MBFrameworkEstacionamento.getInstance(this).getCupomEstacionamentoWPSAplicado().getIdCupom() : null,
                        ticket.plate,
                        getString((MBFrameworkEstacionamento.getInstance(this).consultaPlacaManual() ? R.string.mb_fb_nao : R.string.mb_fb_sim)), false)
                        .withMessage(erro);

                EventTracker.trackPaymentEvent(this, builderCodigoErro);

                String promocaoGaText = ticket.promotion != null ? PromocaoWPSFormatter.formatarIdPromocao(ticket.promotion, new StringBuilder("")) : null;

                EstacionamentoAnalytics.trackEventWithDetails(this, getString(R.string.mb_ga_pagar_estacionamento),
                        getString(R.string.mb_ga_erro_ao_consultar_ticket), erro, "" + ticket.ticketNumber,
                        getString((MBFrameworkEstacionamento.getInstance(this).consultaPlacaManual() ? R.string.mb_fb_nao : R.string.mb_fb_sim)),
                        MBFrameworkEstacionamento.getInstance(this).getPlaca(), promocaoGaText);
            }

            // The error metric carries the server message, or else the message computed above,
            // along with the raw response body.
            if (MBFrameworkEstacionamento.getInstance(this).getTrackingId() != null && !MBFrameworkEstacionamento.getInstance(this).getTrackingId().isEmpty()) {
                String mensagemMetrica = !request.error.getMensagem().equalsIgnoreCase("") ? request.error.getMensagem() : erro;
                MetricsRequest metricas = new MetricsRequest(this, request, "consulta_ticket", MBFrameworkEstacionamento.getInstance(this).getCodigoCliente(), "" + ticket.ticketNumber);
                metricas.hasError = true;
                metricas.labelError = mensagemMetrica;
                metricas.responseBody2 = request.getResponseBody();
                metricas.execute();
            }
        } else {

            String mensagemErroPadrao = getString(R.string.mb_erro_conexao_pagar_ticket);
            String erro = !request.error.getMensagem().equalsIgnoreCase("") ? request.error.getMensagem() : mensagemErroPadrao;
            // Every remaining request is read as a CardPaymentRequest2 to get its error code.
            CardPaymentRequest2 c = (CardPaymentRequest2) request;

            int codigoErro = c.errorCode;

            // Código 49: consulta os pagamentos já efetuados antes de exibir o erro
            if (codigoErro == 49) {
                // Returns with the progress dialog still shown; PagarTicketWPSCallback gets the
                // message for later use.
                PagamentosEfetuadosRequest pagamentos = new PagamentosEfetuadosRequest(this, new PagarTicketWPSCallback(this, erro), MBFrameworkEstacionamento.getInstance(this).getCodigoCliente());
                pagamentos.execute();
                return;
            } else {
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }

                // Code -422 is reported as a failed validation and shown with the server's
                // message. The method then returns without querying the ticket again.
                if (request.error.codigo == -422) {
                    String isentoValorPequeno = getString(isValorPequenoComPromo() ? R.string.mb_fb_sim : R.string.mb_fb_nao);

                    EventBundleBuilder pagamentoValidado = EventTracker.buildPaymentConcludedEvent(this, R.string.mb_fb_cat_estacionamento, false, ticket.ticketNumber)
                            .withOptionalPromotionId(ticket.promotion != null ? String.valueOf(ticket.promotion.getIdPromocao()) : null)
                            .withCouponId((MBFrameworkEstacionamento.getInstance(this).getCupomEstacionamentoWPSAplicado() != null ? MBFrameworkEstacionamento.getInstance(this).getCupomEstacionamentoWPSAplicado().getIdCupom() : null))
                            .withPlate(MBFrameworkEstacionamento.getInstance(this).getPlaca());
                    if (isentoValorPequeno != null) {
                        pagamentoValidado.params.putString("isento_valor_pequeno", isentoValorPequeno);
                    }
                    EventTracker.trackPaymentEvent(this, pagamentoValidado
                            .withPlateUsed(getString((MBFrameworkEstacionamento.getInstance(this).consultaPlacaManual() ? R.string.mb_fb_nao : R.string.mb_fb_sim)))
                            .withMessage(erro));

                    String promocaoGaText = this.ticket.promotion != null ? PromocaoWPSFormatter.formatarIdPromocao(this.ticket.promotion, new StringBuilder("")) : null;

                    EstacionamentoAnalytics.trackEventWithDetails(this, getString(R.string.mb_ga_pagar_estacionamento),
                            getString(R.string.mb_ga_erro_ao_validar_pagamento), request.error.getMensagem(), "" + ticket.ticketNumber,
                            getString((MBFrameworkEstacionamento.getInstance(this).consultaPlacaManual() ? R.string.mb_fb_nao : R.string.mb_fb_sim)),
                            MBFrameworkEstacionamento.getInstance(this).getPlaca(), promocaoGaText);

                    if (MBFrameworkEstacionamento.getInstance(this).getWPSListener() != null) {
                        MBCupomEstacionamentoWPS cupom = MBFrameworkEstacionamento.getInstance(this).getCupomEstacionamentoWPSAplicado();

                        String idCupomAplicado = null;
                        if (cupom != null) {
                            idCupomAplicado = cupom.getIdCupom();
                        }

                        MBFrameworkEstacionamento.getInstance(this).getWPSListener().erroAoRealizarPagamento(ticket.ticketNumber, request.error.getMensagem(), idCupomAplicado,
                                MBFrameworkEstacionamento.getInstance(this).getPlaca(), MBFrameworkEstacionamento.getInstance(this).getValorMinimoPagamentoComPromoWPS(), MBMeioPagamento.MBTipoPagamento.MBTipoPagamentoCartao);
                    }

                    enviarPagamentoTicket(request, true, erro != null ? erro : mensagemErroPadrao, MBFrameworkEstacionamento.getInstance(this).getCodigoCliente());
                    showError(this, request.error.getMensagem());
                    return;
                }

                // For other errors the failure is reported to the trackers and listener, then the
                // ticket is queried again to learn its current state.
                String isentoValorPequeno = getString(isValorPequenoComPromo() ? R.string.mb_fb_sim : R.string.mb_fb_nao);

                EventBundleBuilder erroAoPagarBuilder = EventTracker.buildPaymentConcludedEvent(this, R.string.mb_fb_cat_estacionamento, false, ticket.ticketNumber)
                        .withOptionalPromotionId(ticket.promotion != null ? String.valueOf(ticket.promotion.getIdPromocao()) : null)
                        .withCouponId(MBFrameworkEstacionamento.getInstance(this).getCupomEstacionamentoWPSAplicado() != null ? MBFrameworkEstacionamento.getInstance(this).getCupomEstacionamentoWPSAplicado().getIdCupom() : null)
                        .withPlate(MBFrameworkEstacionamento.getInstance(this).getPlaca());
                if (isentoValorPequeno != null) {
                    erroAoPagarBuilder.params.putString("isento_valor_pequeno", isentoValorPequeno);
                }

                EventTracker.trackPaymentEvent(this, erroAoPagarBuilder
                        .withPlateUsed(getString((MBFrameworkEstacionamento.getInstance(this).consultaPlacaManual() ? R.string.mb_fb_nao : R.string.mb_fb_sim))));

                String promocaoGaText = ticket.promotion != null ? PromocaoWPSFormatter.formatarIdPromocao(ticket.promotion, new StringBuilder("")) : null;

                EstacionamentoAnalytics.trackEventWithDetails(this, getString(R.string.mb_ga_pagar_estacionamento),
                        getString(R.string.mb_ga_erro_ao_pagar), null, "" + ticket.ticketNumber,
                        getString((MBFrameworkEstacionamento.getInstance(this).consultaPlacaManual() ? R.string.mb_fb_nao : R.string.mb_fb_sim)),
                        MBFrameworkEstacionamento.getInstance(this).getPlaca(), promocaoGaText);

                if (MBFrameworkEstacionamento.getInstance(this).getWPSListener() != null) {
                    MBCupomEstacionamentoWPS cupom = MBFrameworkEstacionamento.getInstance(this).getCupomEstacionamentoWPSAplicado();
                    String idCupomAplicado = null;
                    if (cupom != null) {
                        idCupomAplicado = cupom.getIdCupom();
                    }

                    MBFrameworkEstacionamento.getInstance(this).getWPSListener().erroAoRealizarPagamento(ticket.ticketNumber, erro, idCupomAplicado,
                            MBFrameworkEstacionamento.getInstance(this).getPlaca(), MBFrameworkEstacionamento.getInstance(this).getValorMinimoPagamentoComPromoWPS(), MBMeioPagamento.MBTipoPagamento.MBTipoPagamentoCartao);
                }
            }

            if (request instanceof CardPaymentRequest2) {
                codigoTransacao = c.getTransactionId();
            } else if (request instanceof CardPaymentRequest) {
                codigoTransacao = ((CardPaymentRequest) request).transactionId;
            }
            // The payment report carries the server message, falling back to the generic
            // payment-error text.
            enviarPagamentoTicket(request, true, erro != null ? erro : mensagemErroPadrao, MBFrameworkEstacionamento.getInstance(this).getCodigoCliente());

            // erro now holds the success text handed to PagamentoTicketListener, together with the
            // card method and a manual-process message. The query result goes to that listener,
            // not to this activity's onSuccess.
            erro = getString(R.string.mb_ticket_pago_com_sucesso);
            final String mensagemProcessoManual = getString(R.string.mb_erro_conexao_pagar_ticket_consultado);
            MBMeioPagamento.MBTipoPagamento mbTipoPagamentoCartao = MBMeioPagamento.MBTipoPagamento.MBTipoPagamentoCartao;
            progressDialog = new ProgressDialog(this, R.style.MBAlertDialog);
            progressDialog.setMessage(getString(R.string.mb_consultando));
            progressDialog.setIndeterminate(true);
            progressDialog.setCancelable(false);
            progressDialog.show();
            new TicketValidacaoRequest(this, new PagamentoTicketListener(this, erro, mbTipoPagamentoCartao, null, null, mensagemProcessoManual), ticket, MBFrameworkEstacionamento.getInstance(this).getCodigoCliente()).execute();
        }
    }

    @Override
    public final void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        switch (requestCode) {

        // Lista de promoções
        case 108:
            // The promotion list returns a replacement ticket. The error flag is cleared before
            // redrawing so the new discount is shown as applied.
            if (resultCode == RESULT_OK) {
                erroAoAplicarDesconto = false;
                ticket = data.getParcelableExtra("ticket");
                atualizarTela();
            }
            break;

        // Cupom selecionado
        case 109:
            // The chosen coupon is stored in the framework first, because consultarTicket(false)
            // reads it to send the coupon's promotion.
            if (resultCode == RESULT_OK) {
                MBCupomEstacionamentoWPS cupom = data.getParcelableExtra("cupom");
                MBFrameworkEstacionamento.getInstance(this).setCupomEstacionamentoWPSAplicado(cupom);
                consultarTicket(false);
            }
            break;

        // Pagamento via Pix
        case 110: {
            // Pix paid: the coupon is cleared and this screen closes.
            if (resultCode == RESULT_OK) {
                MBFrameworkEstacionamento.getInstance(this).setCupomEstacionamentoWPSAplicado(null);
                finish();
            } else if (data != null) {
                ParkingTicket recibo = data.getParcelableExtra("recibo");
                PaymentOrder transacaoPix = data.getParcelableExtra("transacao_pix");
                String mensagemSucesso = getString(R.string.mb_ticket_pago_com_sucesso);
                MBMeioPagamento.MBTipoPagamento mbTipoPagamentoPix = MBMeioPagamento.MBTipoPagamento.MBTipoPagamentoPix;

                progressDialog = new ProgressDialog(this, R.style.MBAlertDialog);
                progressDialog.setMessage(getString(R.string.mb_consultando));
                progressDialog.setIndeterminate(true);
                progressDialog.setCancelable(false);
                progressDialog.show();
                new TicketValidacaoRequest(this, new PagamentoTicketListener(this, mensagemSucesso, mbTipoPagamentoPix, transacaoPix, recibo, null), ticket, MBFrameworkEstacionamento.getInstance(this).getCodigoCliente()).execute();
            }
        }
        break;
        default:
            break;

        }

    }

    /**
     * Envia o pagamento com o código de segurança informado no diálogo.
     * @param dialog O diálogo de código de segurança.
     */
    @Override
    public final void onResult(CodigoSegurancaDialogFragment dialog) {
        // With a WPS listener, the typed security code is put into the state's cartao field, and
        // payment runs through PagarTicketWPSPaymentRunnable on the state's executor. Without one,
        // a CardPaymentRequest is sent with that code.
        if (MBFrameworkEstacionamento.getInstance(this).getWPSListener() != null) {

            PagarTicketWpsState state = new PagarTicketWpsState(PagarTicketWPSActivity.this);
            state.cartao = dialog.codigoDigitado;
            state.cupom = MBFrameworkEstacionamento.getInstance(this).getCupomEstacionamentoWPSAplicado();
            state.tipoPagamento = MBMeioPagamento.MBTipoPagamento.MBTipoPagamentoCartao;

            progressDialog = new ProgressDialog(this, R.style.MBAlertDialog);
            progressDialog.setMessage(getString(R.string.mb_carregando));
            progressDialog.setIndeterminate(true);
            progressDialog.setCancelable(false);
            progressDialog.show();

            state.executor.execute(new PagarTicketWPSPaymentRunnable(state));
        } else {
            enviarPagamentoComCodigo(dialog.codigoDigitado);
        }

    }

    @Override
    public final void atualizarFormulario() {
        String codigoCliente = MBFrameworkEstacionamento.getInstance(this).getCodigoCliente();
        SharedPreferences.Editor editor = getSharedPreferences("CARTAOWPS" + codigoCliente, MODE_PRIVATE).edit();
        editor.clear();
        editor.commit();
        layoutCartaoSalvo.setVisibility(View.GONE);
        layoutSemCartao.setVisibility(View.VISIBLE);
        checkGuardarCartao.setVisibility(View.VISIBLE);

        EventBundleBuilder eventoExcluido = EventTracker.buildDeleteItemEvent(this, R.string.mb_fb_cat_estacionamento,
                                                                   R.string.mb_fb_item_tipo_cartao_de_credito);

        EventTracker.trackPaymentEvent(this, eventoExcluido);

        EstacionamentoAnalytics.trackSimpleEvent(this, getString(R.string.mb_ga_pagar_estacionamento), getString(R.string.mb_ga_cartao_credito_estacionamento_apagado), "" + ticket.ticketNumber);
    }

    public void adicionarCupom(View v) {
        // A pending discount error is cleared, and the summary's discount action is reset to an
        // empty message before coupons are loaded.
        if (erroAoAplicarDesconto) {
            erroAoAplicarDesconto = false;
            valorAPagarView.setDescontoAction("", new ErroCupomClickListener(this, ""));
        }

        EventBundleBuilder builder = new EventBundleBuilder(R.string.mb_fb_cat_estacionamento,
                                                            this, "ver_lista_de_itens").withItemType(R.string.mb_fb_item_tipo_cupons_estacionamento);

        EventTracker.trackPaymentEvent(this, builder);

        EstacionamentoAnalytics.trackSimpleEvent(this, getString(R.string.mb_ga_pagar_estacionamento),
                getString(R.string.mb_ga_exibir_cupons_estacionamento), "" + ticket.ticketNumber);

        // Coupons load on the task's executor. Unlike the payment dialogs this one can be
        // cancelled, and PagarTicketWPSCancelListener receives the task so it can act on the
        // cancel.
        final CarregamentoCuponsTask task = new CarregamentoCuponsTask(this);
        progressDialog = new ProgressDialog(this, R.style.MBAlertDialog);
        progressDialog.setMessage(getString(R.string.mb_carregando));
        progressDialog.setIndeterminate(true);
        progressDialog.setCancelable(true);
        progressDialog.setOnCancelListener(new PagarTicketWPSCancelListener(this, task));
        progressDialog.show();

        task.executor.execute(new CarregarCuponsRunnable(task));
    }

    public void removerCupom(View v) {
        // Removes the applied coupon or promotion by querying the ticket again without any
        // discount.
        MBCupomEstacionamentoWPS cupom = MBFrameworkEstacionamento.getInstance(this).getCupomEstacionamentoWPSAplicado();

        // The event type depends on whether a coupon or a plain discount is being removed. Events
        // are sent before consultarTicket(true), which clears the coupon they read.
        if (cupom != null) {

            EventBundleBuilder eventoDeletado = EventTracker.buildDeleteItemEvent(this, R.string.mb_fb_cat_estacionamento, R.string.mb_fb_item_tipo_cupom_estacionamento)
                    .withTicket(ticket.ticketNumber)
                        .withOptionalPromotionId(ticket.promotion != null ? String.valueOf(ticket.promotion.getIdPromocao()) : null)
                                    .withCouponId(MBFrameworkEstacionamento.getInstance(this).getCupomEstacionamentoWPSAplicado() != null ? MBFrameworkEstacionamento.getInstance(this).getCupomEstacionamentoWPSAplicado().getIdCupom() : null)
                                    .withPlate(MBFrameworkEstacionamento.getInstance(this).getPlaca()).withPlateUsed(getString((MBFrameworkEstacionamento.getInstance(this).consultaPlacaManual() ? R.string.mb_fb_nao : R.string.mb_fb_sim)));

            EventTracker.trackPaymentEvent(this, eventoDeletado);

            EstacionamentoAnalytics.trackEventWithDetails(this, getString(R.string.mb_ga_pagar_estacionamento), getString(R.string.mb_ga_remover_cupom_estacionamento),
                    null, "" + ticket.ticketNumber, getString((MBFrameworkEstacionamento.getInstance(this).consultaPlacaManual() ? R.string.mb_fb_nao : R.string.mb_fb_sim)),
                    MBFrameworkEstacionamento.getInstance(this).getPlaca(), null);
        } else {
            EventBundleBuilder eventoDeletado = EventTracker.buildDeleteItemEvent(this, R.string.mb_fb_cat_estacionamento, R.string.mb_fb_cat_desconto_estacionamento)
                    .withTicket(ticket.ticketNumber)
                    .withOptionalPromotionId(ticket.promotion != null ? String.valueOf(ticket.promotion.getIdPromocao()) : null)
                    .withCouponId(MBFrameworkEstacionamento.getInstance(this).getCupomEstacionamentoWPSAplicado() != null ? MBFrameworkEstacionamento.getInstance(this).getCupomEstacionamentoWPSAplicado().getIdCupom() : null)
                    .withPlate(MBFrameworkEstacionamento.getInstance(this).getPlaca()).withPlateUsed(getString((MBFrameworkEstacionamento.getInstance(this).consultaPlacaManual() ? R.string.mb_fb_nao : R.string.mb_fb_sim)));

            EventTracker.trackPaymentEvent(this, eventoDeletado);

            EstacionamentoAnalytics.trackEventWithDetails(this, getString(R.string.mb_ga_pagar_estacionamento), getString(R.string.mb_ga_remover_desconto_estacionamento),
                    null, "" + ticket.ticketNumber, getString((MBFrameworkEstacionamento.getInstance(this).consultaPlacaManual() ? R.string.mb_fb_nao : R.string.mb_fb_sim)),
                    MBFrameworkEstacionamento.getInstance(this).getPlaca(), null);
        }

        if (MBFrameworkEstacionamento.getInstance(this).isAdicaoCupomAtivado()) {
            valorAPagarView.adicionarCupomLayout.setVisibility(View.VISIBLE);
        } else {
            valorAPagarView.adicionarCupomLayout.setVisibility(View.GONE);
        }

        // The error state is cleared before the query, so the reply's discount is not shown as
        // failed.
        erroAoAplicarDesconto = false;
        valorAPagarView.setDescontoAction("", new ErroCupomClickListener(this, ""));

        // On failure, onFailure puts back the saved promotion and coupon and shows a "could not
        // remove" message.
        consultarTicket(true);
    }

    public void pagar(View v) {
        // Hides the keyboard and reloads the saved card before validating, so the checks below see
        // the current stored card.
        InputMethodManager imm = (InputMethodManager) this.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
        carregarDadosCartao();
        layoutErros.setVisibility(View.GONE);

        // Cleared so the validators add only this attempt's messages.
        mensagemErro = "";
        // validarDados and validarDocumento return true when something is invalid, and
        // mensagemErro collects the text. Card fields are checked only when there is no saved
        // card and no small-value exemption (which sends no card), and the document is always
        // checked. Nothing is validated when nothing is owed.
        if (ticket.getUnpaidFare() > 0 && ((ticket.encryptedCard.equalsIgnoreCase("") && !isValorPequenoComPromo() && validarDados()) || validarDocumento(this.editDocumento))) {
            layoutErros.setVisibility(View.VISIBLE);
            textoErros.setText(mensagemErro);
            findViewById(R.id.scrollView).scrollTo(0, 0);
            findViewById(R.id.scrollView).clearFocus();
            showAlert(this, getString(R.string.mb_campos_cartao_vazios));
            return;
        }

        EventBundleBuilder builder = new EventBundleBuilder(R.string.mb_fb_cat_estacionamento, this,
                "pagar_estacionamento_iniciado");

        EventBundleBuilder pagamentoIniciado = builder.withTicket(ticket.ticketNumber)
                .withOptionalPromotionId(ticket.promotion != null ? String.valueOf(ticket.promotion.getIdPromocao()) : null)
                .withCouponId(MBFrameworkEstacionamento.getInstance(this).getCupomEstacionamentoWPSAplicado() != null ? MBFrameworkEstacionamento.getInstance(this).getCupomEstacionamentoWPSAplicado().getIdCupom() : null)

                .withPlateUsed(getString((MBFrameworkEstacionamento.getInstance(this).consultaPlacaManual() ? R.string.mb_fb_nao : R.string.mb_fb_sim)))
                .withPlate(MBFrameworkEstacionamento.getInstance(this).getPlaca());

        EventTracker.trackPaymentEvent(this, pagamentoIniciado);

        String promocaoGaText = ticket.promotion != null ? PromocaoWPSFormatter.formatarIdPromocao(ticket.promotion, new StringBuilder("")) : null;

        EstacionamentoAnalytics.trackEventWithDetails(this, getString(R.string.mb_ga_pagar_estacionamento),
                getString(R.string.mb_ga_pagar), null, "" + ticket.ticketNumber,
                getString((MBFrameworkEstacionamento.getInstance(this).consultaPlacaManual() ? R.string.mb_fb_nao : R.string.mb_fb_sim)),
                MBFrameworkEstacionamento.getInstance(this).getPlaca(), promocaoGaText);

        // Without a complete saved card, or with the card form not visible, payment is sent
        // directly: through the runnable when a WPS listener exists, otherwise through
        // enviarPagamento. A saved card with the form visible first asks for the security code.
        if (ticket.encryptedCard.equalsIgnoreCase("") || ticket.maskedCard.equalsIgnoreCase("") || layoutFormulario.getVisibility() != View.VISIBLE) {
            if (MBFrameworkEstacionamento.getInstance(this).getWPSListener() != null) {
                PagarTicketWpsState state = new PagarTicketWpsState(PagarTicketWPSActivity.this);
                state.cupom = MBFrameworkEstacionamento.getInstance(this).getCupomEstacionamentoWPSAplicado();
                state.tipoPagamento = MBMeioPagamento.MBTipoPagamento.MBTipoPagamentoCartao;

                progressDialog = new ProgressDialog(this, R.style.MBAlertDialog);
                progressDialog.setMessage(getString(R.string.mb_carregando));
                progressDialog.setIndeterminate(true);
                progressDialog.setCancelable(false);
                progressDialog.show();

                state.executor.execute(new PagarTicketWPSPaymentRunnable(state));
            } else {
                enviarPagamento();
            }
        } else {
            // The dialog gets the saved card's brand, and its result comes back through onResult.
            CodigoSegurancaDialogFragment dialog = new CodigoSegurancaDialogFragment();
            dialog.bandeira = bandeiraCartao;
            dialog.show(this.getSupportFragmentManager(), "CodigoSegurancaDialogFragment");
        }
    }

    /**
     * Starts a Pix payment. The document is optional and is validated only when something was
     * typed.
     */
    public void pagarComPix(View v) {
        InputMethodManager imm = (InputMethodManager) this.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(v.getWindowToken(), 0);

        layoutErrosPix.setVisibility(View.GONE);
        mensagemErro = "";

        // A non-empty, invalid document shows the Pix error area and stops. Empty or valid input
        // goes ahead.
        if (documentoPix.length() > 0 && validarDocumento(documentoPix)) {
            layoutErrosPix.setVisibility(View.VISIBLE);
            textoErrosPix.setText(mensagemErro);
            findViewById(R.id.scrollView).scrollTo(0, 0);
            findViewById(R.id.scrollView).clearFocus();
            return;
        } else {
            MBCupomEstacionamentoWPS cupom = MBFrameworkEstacionamento.getInstance(this).getCupomEstacionamentoWPSAplicado();

            EventBundleBuilder builder = new EventBundleBuilder(R.string.mb_fb_cat_estacionamento, this,
                    "solicitar_pgto_estac_pix_iniciado");

            EventBundleBuilder solicitarCliqueFacebook = builder.withTicket(ticket.ticketNumber)
                    .withOptionalPromotionId(ticket.promotion != null ? String.valueOf(ticket.promotion.getIdPromocao()) : null)
                    .withCouponId(cupom != null ? cupom.getIdCupom() : null).withPlate(MBFrameworkEstacionamento.getInstance(this).getPlaca())
                    .withPlateUsed(getString((MBFrameworkEstacionamento.getInstance(this).consultaPlacaManual() ? R.string.mb_fb_nao : R.string.mb_fb_sim)));
            EventTracker.trackPaymentEvent(this, solicitarCliqueFacebook);

            String promotion = ticket.promotion != null ? PromocaoWPSFormatter.formatarIdPromocao(ticket.promotion, new StringBuilder("")) : null;

            EstacionamentoAnalytics.trackEventWithDetails(this, getString(R.string.mb_ga_pagar_estacionamento),
                    getString(R.string.mb_ga_solicitar_pagamento_com_pix), null, "" + ticket.ticketNumber,
                    getString((MBFrameworkEstacionamento.getInstance(this).consultaPlacaManual() ? R.string.mb_fb_nao : R.string.mb_fb_sim)),
                    MBFrameworkEstacionamento.getInstance(this).getPlaca(), promotion);

            // With a WPS listener, the runnable handles the Pix request. Otherwise a
            // PixTicketRequest is sent with the typed document, and its result arrives in
            // onSuccess or onFailure.
            if (MBFrameworkEstacionamento.getInstance(this).getWPSListener() != null) {
                PagarTicketWpsState state = new PagarTicketWpsState(PagarTicketWPSActivity.this);
                state.tipoPagamento = MBMeioPagamento.MBTipoPagamento.MBTipoPagamentoPix;
                state.cupom = MBFrameworkEstacionamento.getInstance(this).getCupomEstacionamentoWPSAplicado();

                progressDialog = new ProgressDialog(this, R.style.MBAlertDialog);
                progressDialog.setMessage(getString(R.string.mb_carregando));
                progressDialog.setIndeterminate(true);
                progressDialog.setCancelable(false);
                progressDialog.show();

                state.executor.execute(new PagarTicketWPSPaymentRunnable(state));
            } else {
                progressDialog = new ProgressDialog(this, R.style.MBAlertDialog);
                progressDialog.setMessage(getString(R.string.mb_carregando));
                progressDialog.setCancelable(false);
                progressDialog.show();
                pagamentoPixConexao = new PixTicketRequest(this, this, ticket, MBFrameworkEstacionamento.getInstance(this).getCodigoCliente());
                pagamentoPixConexao.document = documentoPix.getText().toString();
                pagamentoPixConexao.execute();
            }
        }
    }

    /**
     * Copies the saved card from the per-client preferences into the ticket and bandeiraCartao.
     * Missing keys give empty strings, which the rest of the class reads as "no saved card".
     */
    public final void carregarDadosCartao() {
        ticket.encryptedCard = getSharedPreferences("CARTAOWPS" + MBFrameworkEstacionamento.getInstance(this).getCodigoCliente(), MODE_PRIVATE)
                .getString("CARTAOCRIPTOGRAFADO", "");
        // The masked number comes from CardUtils for the same client.
        ticket.maskedCard = CardUtils.getWpsMaskedCard(this, MBFrameworkEstacionamento.getInstance(this).getCodigoCliente());
        bandeiraCartao = getSharedPreferences("CARTAOWPS" + MBFrameworkEstacionamento.getInstance(this).getCodigoCliente(), MODE_PRIVATE)
                .getString("BANDEIRACARTAO", "");
    }

    /**
     * Pays with the saved card and the security code typed in the dialog. The document defaults to
     * "0" when empty, the printed name is trimmed, and the brand is the saved one.
     */
    public final void enviarPagamentoComCodigo(String codigo) {
        progressDialog = new ProgressDialog(this, R.style.MBAlertDialog);
        progressDialog.setMessage(getString(R.string.mb_enviando));
        progressDialog.setIndeterminate(true);
        progressDialog.setCancelable(false);
        progressDialog.show();

        layoutErros.setVisibility(View.GONE);

        final String cpfCnpj = this.editDocumento.getText().toString();
        final String documentoAjustado = this.editDocumento.length() == 0 ? "0" : cpfCnpj;

        final String nomeCartao = this.editNomeImpresso.getText().toString().trim();
        pagamentoTicketConexao = new CardPaymentRequest(this, this, ticket, bandeiraCartao, codigo, MBFrameworkEstacionamento.getInstance(this).getCodigoCliente(), documentoAjustado, nomeCartao);
        pagamentoTicketConexao.execute();
    }
}
