/*
 * Shows one parking ticket with its amount due, its promotions and any saved card, and pays it by
 * credit card. onCreate reads the ticket from the "ticketLinkc" extra, and preencherTicket fills
 * the views and loads the saved card from per-client SharedPreferences. pagar validates the form
 * and then either asks for the security code of a saved card or sends the typed card. When a linkc
 * listener is configured, the payment first goes through a PagamentoLinkcTask before a
 * CreditCardPaymentRequest is built. onSuccess and onFailure handle both payment responses and
 * ticket re-queries (PermanenciaRequest), so the shared ticket and progressDialog fields are
 * replaced from several places.
 */
package br.com.ralratro.mbframeworkestacionamento;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.PersistableBundle;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import br.com.ralratro.mbframeworkestacionamento.componente.ControleTarifaView;
import br.com.ralratro.mbframeworkestacionamento.conexao.ApiRequest;
import br.com.ralratro.mbframeworkestacionamento.conexao.CreditCardPaymentRequest;
import br.com.ralratro.mbframeworkestacionamento.conexao.MetricsRequest;
import br.com.ralratro.mbframeworkestacionamento.conexao.PermanenciaRequest;
import br.com.ralratro.mbframeworkestacionamento.conexao.RequestCallback;
import br.com.ralratro.mbframeworkestacionamento.modelo.ParkingPermanence;
import br.com.ralratro.mbframeworkestacionamento.modelo.PermanenciaPagamento;
import br.com.ralratro.mbframeworkestacionamento.util.CardUtils;
import br.com.ralratro.mbframeworkestacionamento.util.DateUtils;
import br.com.ralratro.mbframeworkestacionamento.util.EstacionamentoAnalytics;
import br.com.ralratro.mbframeworkestacionamento.util.EventBundleBuilder;
import br.com.ralratro.mbframeworkestacionamento.util.EventTracker;
import br.com.ralratro.mbframeworkestacionamento.util.CurrencyFormatter;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import java.text.ParseException;

public class PagarTicketLinkcActivity extends PagamentoCartaoBaseActivity implements RequestCallback, ResultCallback {

    /**
     * Payment request in flight, set by enviarPagamento and enviarPagamentoComCodigo and kept so
     * onDestroy can cancel it.
     */
    public CreditCardPaymentRequest pagamentoRequest;
    /**
     * Latest ticket re-query, replaced by onFailure and removerDesconto and cancelled in
     * onDestroy.
     */
    public PermanenciaRequest consultaRequest;
    /**
     * Ticket being paid. It comes from the "ticketLinkc" extra and is later replaced by restored
     * state, the promotions screen result and re-query results. Almost every method dereferences
     * it without a check, which is why onCreate stops early when it is null.
     */
    public ParkingPermanence ticket;
    /**
     * Receipt built from a successful payment response; it is handed to ReciboLinkcActivity.
     */
    public PermanenciaPagamento recibo;
    public ControleTarifaView controleTarifa;

    /**
     * Saved card data loaded by carregarCartaoSalvo, each an empty string when nothing is stored.
     * The saved card is used only when all four of these fields are non-empty.
     */
    public String cartaoCriptografado;
    public String cartaoMascarado;
    public String cardBrand;
    public String cardHolderName;

    public LinearLayout wrapperBotoes;

    public ImageView poweredByView;

    public RelativeLayout bannerDescontos;

    /**
     * Set once the user closes the banner, so later configurarBanner calls keep it hidden. It is
     * not written to the saved instance state, so it lasts only for this activity instance.
     */
    public boolean bannerFechado;

    public static final int DEFAULT_FLAG = 0;

    @Override
    public final int getLayoutId() {
        return R.layout.mb_pagar_ticket_estacionamento_linkc;
    }

    /**
     * Tells the base class that a security code is required for this payment flow.
     */
    @Override
    public final boolean exigeCodigoSeguranca() {
        return true;
    }

    @Override
    public final String getIdTicket() {
        // Null until onCreate or a state restore assigns a ticket.
        return ticket != null ? ticket.ticket : null;
    }

    @Override
    public final String[] getBandeirasDisponiveis() {
        // The accepted card brands come from the mb_bandeiras_linkc string array resource.
        return getResources().getStringArray(R.array.mb_bandeiras_linkc);
    }

    @Override
    public final void validarOutrosCampos() {

    }

    @Override
    public final void setBandeira(String bandeira) {
        // The brand is first passed to the base class as received. The one spelled-out name
        // checked below is then replaced by its short form and set again, so the short form is the
        // value that remains.
        super.setBandeira(bandeira);

        if (bandeira != null && bandeira.equals("Mastercard")) {
            bandeira = "Master";
            super.setBandeira(bandeira);
        }
    }

    @Override
    public final void atualizarFormulario() {
        // Deletes the saved card for the current client code, so a later carregarCartaoSalvo
        // returns empty strings.
        CardUtils.clearLinkcCard(this, String.valueOf(MBFrameworkEstacionamento.getInstance(this).getCodigoCliente()));

        // Switches the form back to new-card entry and shows the save-card checkbox again.
        layoutCartaoSalvo.setVisibility(View.GONE);
        layoutSemCartao.setVisibility(View.VISIBLE);
        checkGuardarCartao.setVisibility(View.VISIBLE);

        // The deletion is recorded in both trackers. ticket.ticket is read here, so a ticket must
        // already be loaded.
        EventBundleBuilder eventBuilder = EventTracker.buildDeleteItemEvent(this, R.string.mb_fb_cat_estacionamento, R.string.mb_fb_item_tipo_cartao_de_credito);
        EventTracker.trackPaymentEvent(this, eventBuilder);
        EstacionamentoAnalytics.trackSimpleEvent(this, getString(R.string.mb_ga_pagar_estacionamento),
                getString(R.string.mb_ga_cartao_credito_estacionamento_apagado), ticket.ticket + "");
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getIntent() != null) {
            // The ticket arrives as a Parcelable under the same key that the save and restore
            // methods use.
            ticket = getIntent().getExtras().getParcelable("ticketLinkc");
        }

        // Without a ticket the method returns right after super.onCreate, so no views are bound
        // here and preencherTicket never runs.
        if (ticket == null) return;

        wrapperBotoes = findViewById(R.id.pagamento_wraper_botoes_formulario);

        poweredByView = findViewById(R.id.poweredbyView);

        // The framework configuration can hide the "powered by" image.
        if (MBFrameworkEstacionamento.getInstance(this).deveEsconderPoweredBy()) {
            poweredByView.setVisibility(View.GONE);
        }

        // Brand setup runs before the ticket is shown; preencherTicket also loads the saved card
        // and may switch to the saved-card layout.
        configurarBandeiras();
        preencherTicket();
    }

    // Restaura o ticket quando a Activity é recriada
    @Override
    public final void onRestoreInstanceState(Bundle savedInstanceState) {

        // The ticket is read and the views filled before super runs. Any view state the platform
        // restores in super is therefore applied on top of what preencherTicket set.
        ticket = savedInstanceState.getParcelable("ticketLinkc");

        preencherTicket();

        super.onRestoreInstanceState(savedInstanceState);
    }

    // Guarda o ticket para que possa ser restaurado quando a Activity for recriada
    @Override
    public final void onSaveInstanceState(Bundle savedInstanceState, PersistableBundle outPersistentState) {
        // Both save overloads use the "ticketLinkc" key, so either recreation path finds the
        // ticket in onRestoreInstanceState.
        savedInstanceState.putParcelable("ticketLinkc", ticket);
        super.onSaveInstanceState(savedInstanceState, outPersistentState);
    }

    // Guarda o ticket também no modo não persistente
    @Override
    public final void onSaveInstanceState(Bundle savedInstanceState) {
        savedInstanceState.putParcelable("ticketLinkc", ticket);
        super.onSaveInstanceState(savedInstanceState);
    }

    /**
     * Redraws the whole screen from the current ticket. It is called again after every ticket
     * replacement: restore, promotions result and re-query success. Each call parses amountDue,
     * updates the banner and fare, toggles the form and reloads the saved card.
     */
    public final void preencherTicket() {
        controleTarifa = findViewById(R.id.controle_tarifa_view);

        // Setando o número do ticket
        textoNumeroTicket.setText(ticket.ticket);

        try {
            // Entry time is converted from ISO format; a value that cannot be parsed leaves the
            // field empty instead of failing.
            textoEntradaTicket.setText(DateUtils.formatIsoDateTime(ticket.entryDateTime));
        } catch (ParseException exception) {
            textoEntradaTicket.setText("");
        }

        // amountDue is held as a string and parsed here. This value decides the fare text and
        // whether the card form is shown, and configurarBanner parses it again.
        double valorCobrado = Double.parseDouble(ticket.amountDue);

        configurarBanner();

        controleTarifa.valorTarifa.setText(CurrencyFormatter.formatCurrency(valorCobrado));
        controleTarifa.wrapperTarifa.setVisibility(View.VISIBLE);
        // The discount row is hidden by default and shown again below only for tickets that are
        // free by promotion.
        controleTarifa.findViewById(R.id.wrapper_desconto_tarifa).setVisibility(View.GONE);

        // For a ticket that is free by promotion, the promotion title goes into the discount row.
        // refreshTruncation is called after the text changes.
        if (ticket.isFreeByPromotion()) {
            String titulo = ticket.promotion.getTitulo();
            LinearLayout wrapperDesconto = controleTarifa.findViewById(R.id.wrapper_desconto_tarifa);
            TextView labelDesconto = controleTarifa.findViewById(R.id.label_desconto);
            wrapperDesconto.setVisibility(View.VISIBLE);
            labelDesconto.setVisibility(View.VISIBLE);
            controleTarifa.tituloDesconto.setText(titulo);
            controleTarifa.refreshTruncation();
            controleTarifa.tituloDesconto.setVisibility(View.VISIBLE);
        }

        Button buttonRemoverDesconto = findViewById(R.id.botao_remover_desconto);

        // The listener is bound on every call; setting a new one replaces the previous listener.
        buttonRemoverDesconto.setOnClickListener(new PagarTicketLinkcClickListener(this));

        // The controls for removing a discount appear only while a promotion is active on the
        // ticket.
        if (ticket.promotionActive) {
            findViewById(R.id.wrapper_remover_desconto).setVisibility(View.VISIBLE);
            findViewById(R.id.wrapper_botoes_desconto).setVisibility(View.VISIBLE);
        } else {
            findViewById(R.id.wrapper_remover_desconto).setVisibility(View.GONE);
            findViewById(R.id.wrapper_botoes_desconto).setVisibility(View.GONE);
        }

        // When nothing is due, both the card form and the buttons are hidden, and the buttons come
        // back only for a free-by-promotion ticket. For example, amountDue "0.00" with a free
        // promotion gives a hidden form and visible buttons. The same amount without one hides
        // both.
        if (valorCobrado <= 0) {
            layoutFormulario.setVisibility(View.GONE);
            wrapperBotoes.setVisibility(View.GONE);

            if (ticket.isFreeByPromotion()) {
                wrapperBotoes.setVisibility(View.VISIBLE);
            }
        } else {
            layoutFormulario.setVisibility(View.VISIBLE);
            wrapperBotoes.setVisibility(View.VISIBLE);
        }

        // The saved card is reloaded on every fill. If all four values are non-empty, the
        // saved-card layout replaces the new-card form and the masked number is shown.
        carregarCartaoSalvo();

        if (!cartaoCriptografado.equalsIgnoreCase("") && !cartaoMascarado.equalsIgnoreCase("")
                && !cardHolderName.isEmpty() && !cardBrand.isEmpty()) {
            layoutCartaoSalvo.setVisibility(View.VISIBLE);
            layoutSemCartao.setVisibility(View.GONE);
            checkGuardarCartao.setVisibility(View.GONE);
            editNumeroMascarado.setText(cartaoMascarado);
        }
    }

    public final void configurarBanner() {
        // The banner opens the promotions list when tapped, and its visibility is recomputed from
        // the ticket on every call.
        bannerDescontos = findViewById(R.id.banner_descontos_estacionamento_include);

        bannerDescontos.setOnClickListener(this::abrirListaDescontos);

        // A non-empty text from the linkc listener replaces the banner description. An empty text
        // keeps whatever the layout already holds.
        if (MBFrameworkEstacionamento.getInstance(this).getLinkcListener() != null) {
            String textoBanner = MBFrameworkEstacionamento.getInstance(this).getLinkcListener().textoBannerPromocoesDisponiveis(getIdTicket(), MBFrameworkEstacionamento.getInstance(this).getMBGaragemLinkc().getNomeGaragem());
            if (!textoBanner.isEmpty()) {
                TextView descricaoPromocao = findViewById(R.id.descricao_promo_estacionamento);

                descricaoPromocao.setText(textoBanner);
            }
        }

        // O banner só aparece se o ticket possui promoções, nenhuma está ativa e ainda há valor a pagar
        if (!bannerFechado && ticket.hasPromotion && !ticket.promotionActive &&
                Double.parseDouble(ticket.amountDue) > 0) {
            bannerDescontos.setVisibility(View.VISIBLE);
        } else {
            bannerDescontos.setVisibility(View.GONE);
        }
    }

    private void abrirListaDescontos(View v) {

        // Both trackers record that the discounts list was opened before the screen starts.
        EventTracker.trackPaymentEvent(this,
                new EventBundleBuilder(R.string.mb_fb_cat_estacionamento, this, "ver_lista_de_itens")
                        .withItemType(R.string.mb_fb_item_tipo_descontos_estacionamento)
        );

        EstacionamentoAnalytics.trackSimpleEvent(this, getString(R.string.mb_ga_pagar_estacionamento),
                getString(R.string.mb_ga_exibir_descontos_estacionamento), null);

        // The current ticket is sent under the usual key. Request code 108 is matched in
        // onActivityResult, where the ticket returned by the list replaces this one.
        Intent intent = new Intent(getApplicationContext(), ListarPromocoesEstacionamentoLinkcActivity.class);
        intent.putExtra("ticketLinkc", ticket);
        startActivityForResult(intent, 108);
    }

    public final void carregarCartaoSalvo() {
        // The preferences file is named "CARTAOLINKC" followed by the client code, for example
        // "CARTAOLINKC42" for client 42. Missing keys fall back to "", which the callers read as
        // no saved card. onSuccess writes the same file and keys.
        cartaoCriptografado = getSharedPreferences("CARTAOLINKC" + String.valueOf(MBFrameworkEstacionamento.getInstance(this).getCodigoCliente()), Context.MODE_PRIVATE)
                .getString("CARTAOCRIPTOGRAFADO", "");
        // The masked number is read through CardUtils with the same client code, not read directly
        // from the preferences.
        cartaoMascarado = CardUtils.getLinkcMaskedCard(this, String.valueOf(MBFrameworkEstacionamento.getInstance(this).getCodigoCliente()));
        cardBrand = getSharedPreferences("CARTAOLINKC" + String.valueOf(MBFrameworkEstacionamento.getInstance(this).getCodigoCliente()), Context.MODE_PRIVATE)
                .getString("BANDEIRACARTAO", "");
        cardHolderName = getSharedPreferences("CARTAOLINKC" + String.valueOf(MBFrameworkEstacionamento.getInstance(this).getCodigoCliente()), Context.MODE_PRIVATE)
                .getString("PORTADORCARTAO", "");

    }

    @Override
    public final void onFailure(ApiRequest resposta) {
        // Responses that arrive after the activity starts finishing are dropped, so no dialogs are
        // shown on a closing screen.
        if(isFinishing()){
            return;
        }

        // erro decides how the method ends: non-empty shows an alert, and empty triggers a ticket
        // re-query through this activity.
        String erro = "";

        // A failed ticket re-query shows the error, notifies the listener, sends metrics when
        // tracking is configured, and returns before the re-query logic at the end.
        if (resposta instanceof PermanenciaRequest) {
            if(progressDialog.isShowing()) {
                progressDialog.dismiss();
            }

            erro = getString(R.string.mb_erro_conexao_pagar_ticket);

            // A non-empty message from the server replaces the default connection error text.
            if (resposta.error.getMensagem().equalsIgnoreCase("") == false)
                erro = resposta.error.getMensagem();

            EventBundleBuilder eventBuilder = EventTracker.buildConsultItemResultEvent(this, R.string.mb_fb_cat_estacionamento, false, ticket.ticket)
                    .withMessage(erro);
            eventBuilder.params.putString("usou_placa", null);
            EventTracker.trackPaymentEvent(this, eventBuilder);
            EstacionamentoAnalytics.trackEventWithDetails(this, getString(R.string.mb_ga_pagar_estacionamento),
                    getString(R.string.mb_ga_erro_ao_consultar_ticket), erro, ticket.ticket + "", null, null,
                    String.valueOf(ticket.getPromotionId()));

            if (MBFrameworkEstacionamento.getInstance(this).getLinkcListener() != null) {
                MBFrameworkEstacionamento.getInstance(this).getLinkcListener().erroAoRealizarPagamentoLinkcDoTicket(ticket.ticket, resposta.error.getMensagem());
            }

            // Metrics are sent only when a tracking id is configured. They carry the error label
            // and the raw response body.
            if (MBFrameworkEstacionamento.getInstance(this).getTrackingId() != null && !MBFrameworkEstacionamento.getInstance(this).getTrackingId().isEmpty()) {
                if (resposta.error.getMensagem().equalsIgnoreCase("") == false)
                    erro = resposta.error.getMensagem();

                MetricsRequest metricsRequest = new MetricsRequest(this, resposta, "consulta_ticket", MBFrameworkEstacionamento.getInstance(this).getCodigoCliente(), ticket.ticket + "");
                metricsRequest.hasError = true;
                metricsRequest.labelError = erro;
                metricsRequest.responseBody2 = resposta.getResponseBody();
                metricsRequest.execute();
            }

            showError(this, erro);
            return;
        } else if (resposta.error.codigo == -412) {
            if(progressDialog.isShowing()) {
                progressDialog.dismiss();
            }

            erro = getString(R.string.mb_erro_ao_validar_promocao);

            EventTracker.trackPaymentEvent(this, EventTracker.buildPaymentConcludedEvent(this, R.string.mb_fb_cat_estacionamento, false, ticket.ticket));
            EstacionamentoAnalytics.trackEventWithDetails(this, getString(R.string.mb_ga_pagar_estacionamento),
                    getString(R.string.mb_ga_erro_ao_pagar), null, ticket.ticket + "", null, null, null);
            // The failure is reported with the "consultado" text, while the dialog shows the
            // promotion validation message.
            enviarPagamentoTicket(resposta, true, getString(R.string.mb_erro_conexao_pagar_ticket_consultado), MBFrameworkEstacionamento.getInstance(this).getCodigoCliente());

            AlertDialog.Builder alertDialogBuilder = new MaterialAlertDialogBuilder(this);
            LimparDadosClickListener listener = new LimparDadosClickListener(this);


            dialog = alertDialogBuilder.setTitle(R.string.mb_atencao).setMessage(erro).setCancelable(false)
                    .setPositiveButton(R.string.mb_ok, listener).show();
            return;

        } else if (resposta.error.codigo == -422 || resposta.error.codigo == -502) {
            if(progressDialog.isShowing()) {
                progressDialog.dismiss();
            }

            erro = resposta.error.getMensagem();
            EventTracker.trackPaymentEvent(this, EventTracker.buildPaymentConcludedEvent(this, R.string.mb_fb_cat_estacionamento, false, ticket.ticket)
                    .withMessage(erro));
            EstacionamentoAnalytics.trackEventWithDetails(this, getString(R.string.mb_ga_pagar_estacionamento),
                    getString(R.string.mb_ga_erro_ao_validar_pagamento), resposta.error.getMensagem(), ticket.ticket + "", null, null, null);
            enviarPagamentoTicket(resposta, true, erro, MBFrameworkEstacionamento.getInstance(this).getCodigoCliente());

        } else if (resposta.error.codigo == -401 || resposta.error.codigo == -400) {
            if(progressDialog.isShowing()) {
                progressDialog.dismiss();
            }

            erro = getString(R.string.mb_erro_conexao_pagar_ticket);
            EventTracker.trackPaymentEvent(this, EventTracker.buildPaymentConcludedEvent(this, R.string.mb_fb_cat_estacionamento, false, ticket.ticket));
            EstacionamentoAnalytics.trackEventWithDetails(this, getString(R.string.mb_ga_pagar_estacionamento),
                    getString(R.string.mb_ga_erro_ao_pagar), null, ticket.ticket + "", null, null, null);
            enviarPagamentoTicket(resposta, true, erro, MBFrameworkEstacionamento.getInstance(this).getCodigoCliente());
        } else if(resposta.error.codigo == -404) {
            erro = getString(R.string.mb_erro_conexao_pagar_ticket);
            EventTracker.trackPaymentEvent(this, EventTracker.buildPaymentConcludedEvent(this, R.string.mb_fb_cat_estacionamento, false, ticket.ticket));
            EstacionamentoAnalytics.trackEventWithDetails(this, getString(R.string.mb_ga_pagar_estacionamento),
                    getString(R.string.mb_ga_erro_ao_pagar), null, ticket.ticket + "", null, null, null);
            enviarPagamentoTicket(resposta, true, erro, MBFrameworkEstacionamento.getInstance(this).getCodigoCliente());

            EventTracker.trackPaymentEvent(this, EventTracker.buildConsultItemEvent(this, ticket.ticket, null, R.string.mb_fb_cat_estacionamento));
            EstacionamentoAnalytics.trackEventWithDetails(this, getString(R.string.mb_ga_pagar_estacionamento),
                    getString(R.string.mb_ga_consultar_ticket), null, ticket.ticket + "", null, null,
                    String.valueOf(ticket.getPromotionId()));

            // This query reports to a separate callback object, not to this activity, so its
            // result never reaches onSuccess or onFailure here.
            consultaRequest = new PermanenciaRequest(new PagarTicketLinkcResponseCallback(PagarTicketLinkcActivity.this), PagarTicketLinkcActivity.this, ticket.ticket, ticket.getPromotionId(), ticket.notes);
            consultaRequest.execute();

            return;

        } else {
            if(progressDialog.isShowing()) {
                progressDialog.dismiss();
            }

            EventTracker.trackPaymentEvent(this, EventTracker.buildPaymentConcludedEvent(this, R.string.mb_fb_cat_estacionamento, false, ticket.ticket));
            EstacionamentoAnalytics.trackEventWithDetails(this, getString(R.string.mb_ga_pagar_estacionamento),
                    getString(R.string.mb_ga_erro_ao_pagar), null, ticket.ticket + "", null, null, null);
            enviarPagamentoTicket(resposta, true, getString(R.string.mb_erro_conexao_pagar_ticket_consultado), MBFrameworkEstacionamento.getInstance(this).getCodigoCliente());
            erro = "";
        }


        if (!erro.isEmpty()) {
            showAlert(PagarTicketLinkcActivity.this, erro);
        } else {
            //Consultar alterações do Ticket
            EventTracker.trackPaymentEvent(this, EventTracker.buildConsultItemEvent(this, ticket.ticket, null, R.string.mb_fb_cat_estacionamento));
            EstacionamentoAnalytics.trackEventWithDetails(this, getString(R.string.mb_ga_pagar_estacionamento),
                    getString(R.string.mb_ga_consultar_ticket), null, ticket.ticket + "", null, null,
                    String.valueOf(ticket.getPromotionId()));

            // A new dialog replaces the progressDialog field; the PermanenciaRequest branches of
            // onSuccess and onFailure dismiss it.
            progressDialog = new ProgressDialog(PagarTicketLinkcActivity.this, R.style.MBAlertDialog);
            progressDialog.setMessage(getString(R.string.mb_consultando));
            progressDialog.setIndeterminate(true);
            progressDialog.setCancelable(false);
            progressDialog.show();

            // This activity is the callback, so the result comes back through the
            // PermanenciaRequest branch of onSuccess or onFailure.
            consultaRequest = new PermanenciaRequest(PagarTicketLinkcActivity.this, getApplication(), ticket.ticket, ticket.getPromotionId(), ticket.notes);
            consultaRequest.execute();
        }
    }

    @Override
    public final void onSuccess(ApiRequest resposta) {
        // Results that arrive while finishing are ignored. Otherwise the progress dialog is
        // dismissed before either kind of result is handled.
        if (isFinishing()) return;

        if (progressDialog.isShowing()) {
            progressDialog.dismiss();
        }

        if (resposta instanceof PermanenciaRequest) {
            // The fresh permanence result keeps the current ticket number and promotion object
            // copied onto it, and then it replaces the ticket.
            ParkingPermanence tmp = (ParkingPermanence) resposta.result;

            tmp.ticket = ticket.ticket;
            tmp.promotion = ticket.promotion;

            ticket = tmp;
            //Não tem valor pra ser pago e não é turbinado? Entao nao tem porque estar aqui
            if(Double.parseDouble(ticket.amountDue) <= 0 && !ticket.isFreeByPromotion()) {
                // The paid message closes the activity through FinalizarActivityListener when the
                // user taps OK.
                String msgTicket = getString(R.string.mb_ticket_pago_com_sucesso);
                FinalizarActivityListener listener = new FinalizarActivityListener(PagarTicketLinkcActivity.this);

                AlertDialog.Builder alertDialogBuilder = new MaterialAlertDialogBuilder(PagarTicketLinkcActivity.this);

                dialog = alertDialogBuilder.setTitle(R.string.mb_atencao)
                        .setMessage(msgTicket)
                        .setCancelable(false)
                        .setPositiveButton(R.string.mb_ok, listener)
                        .show();

                EventTracker.trackPaymentEvent(this, EventTracker.buildConsultItemResultEvent(this, R.string.mb_fb_cat_estacionamento, true, ticket.ticket));
                EstacionamentoAnalytics.trackEventWithDetails(this, getString(R.string.mb_ga_pagar_estacionamento),
                        getString(R.string.mb_ga_sucesso_ao_consultar_ticket), null, ticket.ticket + "", null, null,
                        String.valueOf(ticket.getPromotionId()));
            } else {
                // When a balance remains or the ticket is free by promotion, the screen is redrawn
                // with the new data and the "consultado" message is shown.
                preencherTicket();

                showAlert(this, getString(R.string.mb_erro_conexao_pagar_ticket_consultado));
            }

            // Every successful re-query sends metrics here, with no tracking id check.
            MetricsRequest metricsRequest = new MetricsRequest(this, resposta, "consulta_ticket", MBFrameworkEstacionamento.getInstance(this).getCodigoCliente(), ticket.ticket);
            metricsRequest.execute();

            return;
        }

        // Any response that is not a re-query is handled as a payment result. The document field
        // text is attached to the receipt as extra.
        recibo = (PermanenciaPagamento) resposta.result;
        recibo.extra = editDocumento.getText().toString();

        // The card is saved only for a card payment with the save box checked and a non-empty
        // token. The same preferences file and keys that carregarCartaoSalvo reads are written
        // here.
        if (resposta instanceof CreditCardPaymentRequest && checkGuardarCartao.isChecked()
                && recibo.cartaoCreditoToken.equalsIgnoreCase("") == false) {
            String codigoCliente = String.valueOf(MBFrameworkEstacionamento.getInstance(this).getCodigoCliente());
            String token = recibo.cartaoCreditoToken;
            String numeroCartao = editNumeroCartao.getText().toString();
            String bandeira = getBandeira();
            String portador = editNomeImpresso.getText().toString().trim();
            SharedPreferences.Editor editor = getSharedPreferences("CARTAOLINKC".concat(codigoCliente), Context.MODE_PRIVATE).edit();
            editor.putString("CARTAOCRIPTOGRAFADO", token);
            // Only the last four digits are kept; a number ending in 1234 is stored as
            // "XXXX-XXXX-XXXX-1234".
            editor.putString("CARTAOMASCARADO", "XXXX-XXXX-XXXX-" + CardUtils.lastFourDigits(numeroCartao));
            editor.putString("BANDEIRACARTAO", bandeira);
            editor.putString("PORTADORCARTAO", portador);
            // commit writes synchronously, so the saved card is on disk before the receipt screen
            // opens.
            editor.commit();

            EventTracker.trackPaymentEvent(this, new EventBundleBuilder(R.string.mb_fb_cat_estacionamento, this, "salvar_item")
                    .withItemType(R.string.mb_fb_item_tipo_cartao_de_credito).withSuccess(true));
            EstacionamentoAnalytics.trackSimpleEvent(this, getString(R.string.mb_ga_pagar_estacionamento),
                    getString(R.string.mb_ga_cartao_gravado), ticket.ticket + "");

            if (MBFrameworkEstacionamento.getInstance(this).getLinkcListener() != null) {
                MBFrameworkEstacionamento.getInstance(this).getLinkcListener().cartaoLinkcGravadoComBandeira(getBandeira(), CardUtils.lastFourDigits(editNumeroCartao.getText().toString()));
            }
        }

        if (MBFrameworkEstacionamento.getInstance(this).getLinkcListener() != null) {
            // valorPago is converted to an integer count of cents: "12.5" gives
            // Math.round(1250.0f), which is 1250.
            MBFrameworkEstacionamento.getInstance(this).getLinkcListener().sucessoAoRealizarPagamentoLinkcDoTicket(recibo.validadeDataHora,
                    recibo.ticket,
                    recibo.registroDataHora,
                    recibo.entradaDataHora,
                    Math.round(Float.parseFloat(recibo.valorPago) * 100),
                    recibo.rpsNumero,
                    ticket.transaction,
                    ticket.getPromotionId());
        }

        EventTracker.trackPaymentEvent(this, EventTracker.buildPaymentConcludedEvent(this, R.string.mb_fb_cat_estacionamento, true, ticket.ticket));
        EstacionamentoAnalytics.trackEventWithDetails(this, getString(R.string.mb_ga_pagar_estacionamento),
                getString(R.string.mb_ga_pagamento_realizado_com_sucesso), null, ticket.ticket + "", null, null,
                String.valueOf(ticket.getPromotionId()));

        // The payment is reported as a success, with no error flag and no message.
        enviarPagamentoTicket(resposta, false, null, MBFrameworkEstacionamento.getInstance(this).getCodigoCliente());

        // The receipt screen gets the receipt and the payment flag, and finish removes this screen
        // so the user does not return to it.
        Intent intent = new Intent(getApplicationContext(), ReciboLinkcActivity.class);
        intent.putExtra("recibo_linkc", recibo);
        intent.putExtra("pagamento_linkc", true);
        startActivity(intent);
        finish();
    }

    /**
     * Called from the layout with the tapped view; the keyboard is hidden first. The rest of the
     * method records a start event, validates the card form for non-free tickets, and then routes
     * to the security code dialog, the linkc task or iniciarPagamento.
     */
    public void pagar(View v) {
        InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(v.getWindowToken(), 0);

        String idTicket = ticket.ticket;
        Bundle bundle = new Bundle();
        bundle.putString("categoria", getString(R.string.mb_fb_cat_estacionamento));
        if (idTicket != null) {
            bundle.putString("ticket", idTicket);
        }
        MBFrameworkEstacionamento instance = MBFrameworkEstacionamento.getInstance(this);
        // A saved card is checked for the active integration only: WPS, LINKC or NEPOS. Any other
        // value leaves it false.
        boolean cartaoGravado = instance.getEstacionamentoAtivado() == MBFrameworkEstacionamento.WPS
                ? !CardUtils.getWpsMaskedCard(this, instance.getCodigoCliente()).isEmpty() : false;
        if (instance.getEstacionamentoAtivado() == MBFrameworkEstacionamento.LINKC) {
            cartaoGravado = !CardUtils.getLinkcMaskedCard(this, instance.getCodigoCliente()).isEmpty();
        }
        if (instance.getEstacionamentoAtivado() == MBFrameworkEstacionamento.NEPOS) {
            cartaoGravado = !CardUtils.getNeposMaskedCard(this, instance.getCodigoCliente(),
                    instance.getMBGaragemNepos().getIdEstacionamento()).isEmpty();
        }
        // The start event with the saved-card flag is sent only when a Firebase listener is
        // registered.
        if (MBFrameworkEstacionamento.getInstance(this).getFirebaseListener() != null) {
            bundle.putString("cartao_credito_gravado",
                    cartaoGravado ? getString(R.string.mb_fb_sim) : getString(R.string.mb_fb_nao));
            MBFrameworkEstacionamento.getInstance(this).getFirebaseListener()
                    .realizouEvento("pagar_estacionamento_iniciado", bundle);
        }
        EstacionamentoAnalytics.trackEventWithDetails(this, getString(R.string.mb_ga_pagar_estacionamento),
                getString(R.string.mb_ga_pagar), null, ticket.ticket + "", null, null, null);

        // A ticket that is free by promotion skips card validation entirely.
        if(ticket.isFreeByPromotion() == false) {
            // Valida tudo e seta no layout as mensagens de erro
            carregarCartaoSalvo();

            layoutErros.setVisibility(View.GONE);
            mensagemErro = "";

            // A true result from the validators is treated as a failure. validarDados runs only
            // when no card is saved. Because of the short-circuit, validarDocumento is skipped
            // when validarDados already failed, so its message is then not added.
            if((cartaoCriptografado.equalsIgnoreCase("") && this.cartaoMascarado.equalsIgnoreCase("") && validarDados())
                    || validarDocumento(editDocumento)) {

                layoutErros.setVisibility(View.VISIBLE);
                textoErros.setText(mensagemErro);

                // The scroll view returns to the top so the error list at the top of the form is
                // visible.
                findViewById(R.id.scrollView).scrollTo(0, 0);
                findViewById(R.id.scrollView).clearFocus();

                showAlert(PagarTicketLinkcActivity.this, getString(R.string.mb_campos_cartao_vazios));
                return;
            }

            // With a saved card, the security code dialog opens and the flow continues in
            // onResult.
            if(!cartaoCriptografado.equalsIgnoreCase("") && !this.cartaoMascarado.equalsIgnoreCase("")
                    && !cardHolderName.isEmpty() && !cardBrand.isEmpty()) {
                CodigoSegurancaDialogFragment dialogCodigo = new CodigoSegurancaDialogFragment();
                dialogCodigo.bandeira = cardBrand;
                dialogCodigo.show(getSupportFragmentManager(), "CodigoSegurancaDialogFragment");
                return;
            }
        }

        // When a linkc listener exists, a PagamentoLinkcTask carrying the ticket runs on its
        // executor behind a loading dialog. Otherwise payment starts directly.
        if (MBFrameworkEstacionamento.getInstance(this).getLinkcListener() != null) {
            final PagamentoLinkcTask task = new PagamentoLinkcTask(this);

            task.permanencia = ticket;

            progressDialog = new ProgressDialog(this, R.style.MBAlertDialog);
            progressDialog.setMessage(getString(R.string.mb_carregando));
            progressDialog.setIndeterminate(true);
            progressDialog.setCancelable(false);
            progressDialog.show();

            task.executor.execute(new PodePagarLinkcRunnable(task));
        } else {
            iniciarPagamento();
        }
    }

    public final void iniciarPagamento() {

        // The "pagar_estacionamento_iniciado" event and the analytics entry are built the same way
        // as in pagar.
        String idTicket = ticket.ticket;
        Bundle bundle = new Bundle();
        bundle.putString("categoria", getString(R.string.mb_fb_cat_estacionamento));
        if (idTicket != null) {
            bundle.putString("ticket", idTicket);
        }
        MBFrameworkEstacionamento instance = MBFrameworkEstacionamento.getInstance(this);
        boolean cartaoGravado = instance.getEstacionamentoAtivado() == MBFrameworkEstacionamento.WPS
                ? !CardUtils.getWpsMaskedCard(this, instance.getCodigoCliente()).isEmpty() : false;
        if (instance.getEstacionamentoAtivado() == MBFrameworkEstacionamento.LINKC) {
            cartaoGravado = !CardUtils.getLinkcMaskedCard(this, instance.getCodigoCliente()).isEmpty();
        }
        if (instance.getEstacionamentoAtivado() == MBFrameworkEstacionamento.NEPOS) {
            cartaoGravado = !CardUtils.getNeposMaskedCard(this, instance.getCodigoCliente(),
                    instance.getMBGaragemNepos().getIdEstacionamento()).isEmpty();
        }
        if (MBFrameworkEstacionamento.getInstance(this).getFirebaseListener() != null) {
            bundle.putString("cartao_credito_gravado",
                    cartaoGravado ? getString(R.string.mb_fb_sim) : getString(R.string.mb_fb_nao));
            MBFrameworkEstacionamento.getInstance(this).getFirebaseListener()
                    .realizouEvento("pagar_estacionamento_iniciado", bundle);
        }
        EstacionamentoAnalytics.trackEventWithDetails(this, getString(R.string.mb_ga_pagar_estacionamento),
                getString(R.string.mb_ga_pagar), null, ticket.ticket + "", null, null, null);

        // A free-by-promotion ticket goes straight to enviarPagamento without looking for a saved
        // card.
        if(ticket.isFreeByPromotion()) {
            enviarPagamento();
            return;
        }

        carregarCartaoSalvo();

        // With a complete saved card, the security code dialog is shown instead of sending the
        // typed card.
        if(!cartaoCriptografado.equalsIgnoreCase("") && !this.cartaoMascarado.equalsIgnoreCase("")
                && !cardHolderName.isEmpty() && !cardBrand.isEmpty()) {
            CodigoSegurancaDialogFragment dialogCodigo = new CodigoSegurancaDialogFragment();
            dialogCodigo.bandeira = cardBrand;
            dialogCodigo.show(getSupportFragmentManager(), "CodigoSegurancaDialogFragment");
            return;
        }

        enviarPagamento();
    }

    public final void enviarPagamento() {
        // The dialog stays up until onSuccess or onFailure dismisses it or the activity is
        // destroyed.
        progressDialog = new ProgressDialog(PagarTicketLinkcActivity.this, R.style.MBAlertDialog);
        progressDialog.setMessage(getString(R.string.mb_enviando));
        progressDialog.setIndeterminate(true);
        progressDialog.setCancelable(false);
        progressDialog.show();

        layoutErros.setVisibility(View.GONE);

        String validade = editValidade.getText().toString();

        // Sends the typed card. This activity is the callback, so the result returns to onSuccess
        // or onFailure. tokenize follows the save-card checkbox, and a token in the response is
        // what onSuccess stores.
        pagamentoRequest = new CreditCardPaymentRequest(PagarTicketLinkcActivity.this.getApplication(), PagarTicketLinkcActivity.this);
        //Atribuindo à API de pagamento os dados para realizar o processamento do pagamento
        pagamentoRequest.transactionId = ticket.transaction;
        pagamentoRequest.cardNumber = editNumeroCartao.getText().toString();
        pagamentoRequest.holderName = editNomeImpresso.getText().toString().trim();
        pagamentoRequest.expiry = validade;
        pagamentoRequest.securityCode = editCodigoSeguranca.getText().toString();
        pagamentoRequest.brand = getBandeira();
        pagamentoRequest.tokenize = checkGuardarCartao.isChecked();
        pagamentoRequest.document = editDocumento.getText().toString();
        pagamentoRequest.consumerId = MBFrameworkEstacionamento.getInstance(this).getCodigoCliente();
        pagamentoRequest.execute();
    }

    @Override
    public final void onDestroy() {
        // Requests still in flight are cancelled and cleared, and any dialog still showing is
        // dismissed before the activity is torn down.
        if (pagamentoRequest != null) {
            pagamentoRequest.cancel();
            pagamentoRequest = null;
        }

        if (consultaRequest != null) {
            consultaRequest.cancel();
            consultaRequest = null;
        }

        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }

        super.onDestroy();
    }

    @Override
    public final void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only code 108 from the promotions list is handled, and only with RESULT_OK and data. The
        // returned ticket then replaces the current one and the screen is redrawn. Any other
        // result leaves the ticket unchanged.
        if (requestCode == 108) {
            if (resultCode == RESULT_OK && data != null) {
                ticket = data.getParcelableExtra("ticketLinkc");

                preencherTicket();

                return;
            }

        }
    }

    /**
     * Called from the banner's close button. The flag keeps later redraws from showing the banner
     * again.
     */
    public void fecharBanner(View v) {
        bannerDescontos.setVisibility(View.GONE);
        bannerFechado = true;
    }

    @Override
    public final void onResult(CodigoSegurancaDialogFragment codigoDialog) {

        // The code typed in the dialog goes either into a PagamentoLinkcTask, when a linkc
        // listener exists, or directly into a saved-card payment.
        if (MBFrameworkEstacionamento.getInstance(this).getLinkcListener() != null) {
            final PagamentoLinkcTask task = new PagamentoLinkcTask(this);

            task.codigoSeguranca = codigoDialog.codigoDigitado;
            task.permanencia = ticket;

            progressDialog = new ProgressDialog(this, R.style.MBAlertDialog);
            progressDialog.setMessage(getString(R.string.mb_carregando));
            progressDialog.setIndeterminate(true);
            progressDialog.setCancelable(false);
            progressDialog.show();

            task.executor.execute(new PodePagarLinkcRunnable(task));
        } else {
            enviarPagamentoComCodigo(codigoDialog.codigoDigitado);
        }
    }

    /**
     * Pays with the saved card token, the typed security code and the saved holder name. Card
     * number, expiry, brand and the tokenize flag are not set on this request.
     */
    public final void enviarPagamentoComCodigo(String codigoSeguranca) {

        progressDialog = new ProgressDialog(PagarTicketLinkcActivity.this, R.style.MBAlertDialog);
        progressDialog.setMessage(getString(R.string.mb_enviando));
        progressDialog.setIndeterminate(true);
        progressDialog.setCancelable(false);
        progressDialog.show();

        layoutErros.setVisibility(View.GONE);

        pagamentoRequest = new CreditCardPaymentRequest(this.getApplication(), this);
        //Atribuindo à API de pagamento os dados para realizar o processamento do pagamento
        pagamentoRequest.transactionId = ticket.transaction;
        pagamentoRequest.cardToken = cartaoCriptografado;
        pagamentoRequest.securityCode = codigoSeguranca;
        pagamentoRequest.holderName = cardHolderName;
        pagamentoRequest.document = editDocumento.getText().toString();
        pagamentoRequest.consumerId = MBFrameworkEstacionamento.getInstance(this).getCodigoCliente();

        pagamentoRequest.execute();
    }


    /**
     * Static entry point, taking the activity as a parameter. The plate-used flag is "no" when
     * plate lookup is manual and "yes" otherwise. The promotion id is sent only when the ticket
     * has a promotion.
     */
    public static void removerDesconto(PagarTicketLinkcActivity activity) {
        EventTracker.trackPaymentEvent(activity, EventTracker.buildDeleteItemEvent(activity,
                R.string.mb_fb_cat_estacionamento,
                R.string.mb_fb_cat_desconto_estacionamento)
                .withTicket(activity.ticket.ticket)
                .withOptionalPromotionId(activity.ticket.promotion != null ? String.valueOf(activity.ticket.promotion.getIdPromocao()) : null)
                .withCouponId(null)
                .withPlate(MBFrameworkEstacionamento.getInstance(activity).getPlaca())
                .withPlateUsed(activity.getString(MBFrameworkEstacionamento.getInstance(activity).consultaPlacaManual() ? R.string.mb_fb_nao : R.string.mb_fb_sim)));
        EstacionamentoAnalytics.trackEventWithDetails(activity, activity.getString(R.string.mb_ga_pagar_estacionamento),
                activity.getString(R.string.mb_ga_remover_desconto_estacionamento), null,
                activity.ticket.ticket + "",
                activity.getString(MBFrameworkEstacionamento.getInstance(activity).consultaPlacaManual() ? R.string.mb_fb_nao : R.string.mb_fb_sim),
                MBFrameworkEstacionamento.getInstance(activity).getPlaca(),
                String.valueOf(activity.ticket.getPromotionId()));

        // This re-query uses the constructor with a PagarTicketLinkcCallback and the ticket number
        // only. No promotion id or notes are passed, unlike the other re-queries. The request is
        // stored in consultaRequest, so onDestroy can cancel it.
        activity.consultaRequest = new PermanenciaRequest(activity, new PagarTicketLinkcCallback(activity), activity.ticket.ticket);
        activity.consultaRequest.execute();
    }
}
