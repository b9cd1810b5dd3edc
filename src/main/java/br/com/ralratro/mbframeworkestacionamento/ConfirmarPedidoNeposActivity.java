/*
 * Waits for a parking ticket's card payment to be confirmed and reports the outcome. onCreate
 * fills in the ticket number, entry time and remaining amount from the "ticketNepos" extra, and
 * both onCreate and onResume call consultarPagamento. Without an integration id, that method first
 * runs a PedidoMidiaRequest. When that request succeeds, it stores the id and calls
 * consultarPagamento again, which then starts timerPagamento. A PedidoValidacaoRequest with
 * validationStatus 6 saves the receipt, notifies the listener and opens ReciboNeposActivity. A
 * stale media transaction or a terminal error code instead shows an error dialog whose button is
 * handled by ConfirmarPedidoNeposFinishListener.
 */
package br.com.ralratro.mbframeworkestacionamento;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import br.com.ralratro.mbframeworkestacionamento.conexao.ApiRequest;
import br.com.ralratro.mbframeworkestacionamento.conexao.MetricsRequest;
import br.com.ralratro.mbframeworkestacionamento.conexao.PedidoMidiaRequest;
import br.com.ralratro.mbframeworkestacionamento.conexao.PedidoValidacaoRequest;
import br.com.ralratro.mbframeworkestacionamento.conexao.RequestCallback;
import br.com.ralratro.mbframeworkestacionamento.modelo.MBMeioPagamento;
import br.com.ralratro.mbframeworkestacionamento.modelo.ParkingPayment;
import br.com.ralratro.mbframeworkestacionamento.modelo.ParkingSession;
import br.com.ralratro.mbframeworkestacionamento.util.CurrencyFormatter;
import br.com.ralratro.mbframeworkestacionamento.util.DateUtils;
import br.com.ralratro.mbframeworkestacionamento.util.EstacionamentoAnalytics;
import br.com.ralratro.mbframeworkestacionamento.util.EventTracker;
import br.com.ralratro.mbframeworkestacionamento.util.ReceiptStorage;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import java.text.ParseException;

public class ConfirmarPedidoNeposActivity extends BaseActivity implements RequestCallback {

    /**
     * Result set on every error path. It equals RESULT_CANCELED, so the caller sees the same code
     * as a plain cancellation.
     */
    public static final int RESULTADO_PADRAO = Activity.RESULT_CANCELED;

    /**
     * The input ticket read from the intent. Its mediaId is used for the media lookup and for
     * every error report.
     */
    public ParkingSession ticket;
    /**
     * Stays null until a PedidoValidacaoRequest succeeds, which is why the analytics and metrics
     * calls test it for null.
     */
    public ParkingPayment transacaoNepos;

    public TextView textNumeroTicket;
    public TextView textEntradaTicket;
    public TextView textTarifaTicket;
    public ImageView imagemPoweredBy;

    public PedidoValidacaoRequest conexaoPedido;
    public PedidoMidiaRequest conexaoPagamento;
    /**
     * Counts failed PedidoMidiaRequest attempts. Only onFailure increments it, and both onFailure
     * and consultarPagamento stop once it reaches 300.
     */
    public int tentativas;

    public ConfirmarPedidoNeposTimer timerPagamento;
    /**
     * Holds whichever dialog was shown last, either an error or the back confirmation. mostrarErro
     * and the success path check it so they don't stack a second dialog or leave while one is
     * open.
     */
    public AlertDialog dialogo;

    /**
     * Optional extra. When it is present, consultarPagamento starts the timer at once and the
     * media lookup is skipped.
     */
    public String identificacaoIntegracao;

    @Override
    public final void onCreate(Bundle instanciaSalva) {
        super.onCreate(instanciaSalva);

        setContentView(R.layout.mb_confirmar_pagamento_estacionamento_nepos);

        setupToolbar(R.string.mb_actionbar_pagamento);

        LinearLayout aguardandoPagamento = findViewById(R.id.mb_aguardando_pagamento);

        textNumeroTicket = findViewById(R.id.pagamento_numero_ticket);
        textEntradaTicket = findViewById(R.id.pagamento_entrada_ticket);
        textTarifaTicket = findViewById(R.id.pagamento_tarifa_ticket);

        imagemPoweredBy = findViewById(R.id.poweredbyView);
        if (MBFrameworkEstacionamento.getInstance(this).deveEsconderPoweredBy()) {
            imagemPoweredBy.setVisibility(View.GONE);
        }

        final Intent intent = getIntent();
        if (intent != null) {
            ticket = intent.getExtras().getParcelable("ticketNepos");
            identificacaoIntegracao = getIntent().getStringExtra("identificacao_integracao");

            textNumeroTicket.setText(ticket.mediaId);
            try {
                // An entry time that DateUtils cannot parse leaves the field blank instead of
                // failing the screen.
                textEntradaTicket.setText(DateUtils.formatIsoDateTime(ticket.entryDateTime));
            } catch (ParseException e) {
                textEntradaTicket.setText("");
            }

            // getRemainingAmount returns a string, so it is parsed to a double here for
            // CurrencyFormatter.
            double tarifa = Double.parseDouble(ticket.getRemainingAmount()) ;
            textTarifaTicket.setText(CurrencyFormatter.formatCurrency(tarifa));

            // On first launch onResume calls consultarPagamento again right after this.
            consultarPagamento();
        }
    }

    @Override
    public final void onResume() {
        super.onResume();

        // Before any validation response, transacaoNepos is null, and the string concatenation
        // turns the null mediaId into the text "null".
        EstacionamentoAnalytics.trackScreenView(this, getString(R.string.mb_ga_aguardando_pagamento), "" + (transacaoNepos != null ? transacaoNepos.mediaId : null), null);

        EventTracker.trackScreen(this, getString(R.string.mb_fb_sw_aguardando_pagamento));

        consultarPagamento();
    }

    @Override
    public final void onPause() {
        // The timer is stopped while the screen is hidden, and onResume restarts it through
        // consultarPagamento.
        if (timerPagamento != null) {
            timerPagamento.cancel();
        }

        super.onPause();
    }

    @Override
    public final void onDestroy() {
        // Both requests and the timer are cancelled before the activity goes away. A showing
        // dialog is dismissed so its window is not leaked by the destroyed activity.
        if (conexaoPedido != null) {
            conexaoPedido.cancel();
            conexaoPedido = null;
        }

        if (conexaoPagamento != null) {
            conexaoPagamento.cancel();
            conexaoPagamento = null;
        }

        if (timerPagamento != null) {
            timerPagamento.cancel();
        }

        if (dialogo != null && dialogo.isShowing()) {
            dialogo.dismiss();
        }

        super.onDestroy();
    }

    public final void consultarPagamento() {
        if (identificacaoIntegracao != null && !identificacaoIntegracao.isEmpty()) {
            // The timer is created once and reused. An existing one is cancelled before start, so
            // the back-to-back calls from onCreate and onResume restart one timer instead of
            // running two.
            if (timerPagamento == null) {
                timerPagamento = new ConfirmarPedidoNeposTimer(this);
            } else {
                timerPagamento.cancel();
            }

            // tentativas only grows in onFailure for media lookups, so this branch shows the error
            // only after that retry limit was reached.
            if (tentativas >= 300) {
                mostrarErro(getString(R.string.mb_erro_ao_verificar_pagamento));
            } else {
                timerPagamento.start();
            }
        } else {
            // Without an integration id, the media lookup runs first. Its success fills
            // identificacaoIntegracao and calls back into this method, which then takes the timer
            // branch.
            conexaoPagamento = new PedidoMidiaRequest(this, this, ticket.mediaId);
            conexaoPagamento.execute();
        }
    }

    @Override
    public final void onSuccess(ApiRequest conexao) {
        // Responses that arrive after finish() are ignored.
        if (!isFinishing()) {
            if (conexao instanceof PedidoMidiaRequest) {

                // When DateUtils.isWithinLastTenMinutes returns false for the media transaction's
                // date, the lookup counts as failed. Polling stops, the listener gets an error
                // with a null code, a failure metric is sent, and the error dialog is shown.
                if (!DateUtils.isWithinLastTenMinutes(((ParkingPayment) conexao.result).transactionDate)) {
                    if (timerPagamento != null) {
                        timerPagamento.cancel();
                    }

                    if(MBFrameworkEstacionamento.getInstance(this).getNeposListener() != null) {
                        MBFrameworkEstacionamento.getInstance(this).getNeposListener().erroAoRealizarPagamentoNepos(ticket.mediaId, getString(R.string.mb_erro_ao_verificar_pagamento), null, MBMeioPagamento.MBTipoPagamento.MBTipoPagamentoCartao);
                    }
                    EventTracker.trackPaymentEvent(this, EventTracker.buildPaymentConcludedEvent(this, R.string.mb_fb_cat_estacionamento, false, ticket.mediaId));

                    EstacionamentoAnalytics.trackEventWithDetails(this, getString(R.string.mb_ga_pagar_estacionamento), getString(R.string.mb_ga_erro_ao_pagar), null, ticket.mediaId + "", null, null, null);

                    String codigoCliente = MBFrameworkEstacionamento.getInstance(this).getCodigoCliente();
                    // transacaoNepos is set only by a validation response, so on this path it is
                    // usually still null and the metric gets a null media id.
                    MetricsRequest metricsRequest = new MetricsRequest(this, conexao, "pagamento_ticket", codigoCliente, transacaoNepos != null ? transacaoNepos.mediaId : null);
                    metricsRequest.hasError = true;
                    metricsRequest.labelError = null;
                    metricsRequest.responseBody2 = conexao.getResponseBody();
                    metricsRequest.execute();

                    setResult(RESULTADO_PADRAO);

                    mostrarErro(getString(R.string.mb_erro_ao_verificar_pagamento));

                    return;
                }
                identificacaoIntegracao = ((PedidoMidiaRequest) conexao).identificacaoIntegracao;
                consultarPagamento();
            } else if (conexao instanceof PedidoValidacaoRequest) {
                transacaoNepos = (ParkingPayment) conexao.result;
                // paymentType is forced to 1 before being passed to ReceiptStorage.saveReceipt.
                transacaoNepos.paymentType = 1;

                // Status 6 is the only one acted on. Any other status returns without cancelling
                // the timer.
                if (transacaoNepos.validationStatus == 6) {
                    if (timerPagamento != null) {
                        timerPagamento.cancel();
                    }

                    String codigoCliente = MBFrameworkEstacionamento.getInstance(this).getCodigoCliente();
                    String idEstacionamento = MBFrameworkEstacionamento.getInstance(this).getMBGaragemNepos().getAgregadorIdEstacionamento();

                    // The listener, analytics and success metric run only when saveReceipt returns
                    // true. The receipt screen is opened either way.
                    if (ReceiptStorage.saveReceipt(this, codigoCliente, idEstacionamento, transacaoNepos.transactionDate, transacaoNepos.integrationId, transacaoNepos.amountPaidCents, transacaoNepos.paymentType)) {
                        if(MBFrameworkEstacionamento.getInstance(this).getNeposListener() != null) {
                            MBFrameworkEstacionamento.getInstance(this).getNeposListener().sucessoAoRealizarPagamentoNepos(transacaoNepos.mediaId, transacaoNepos.integrationId, transacaoNepos.amountPaidCents, transacaoNepos.validationDateTime, transacaoNepos.transactionDate, transacaoNepos.receiptNumber, transacaoNepos.receiptSeries, MBFrameworkEstacionamento.getInstance(this).getMBGaragemNepos().getIdEstacionamento(), MBMeioPagamento.MBTipoPagamento.MBTipoPagamentoCartao);
                        }

                        EventTracker.trackPaymentEvent(this, EventTracker.buildPaymentConcludedEvent(this, R.string.mb_fb_cat_estacionamento, true, transacaoNepos.mediaId));

                        EstacionamentoAnalytics.trackEventWithDetails(this, getString(R.string.mb_ga_pagar_estacionamento), getString(R.string.mb_ga_pagamento_realizado_com_sucesso), null, transacaoNepos.mediaId + "", null, null, null);

                        MetricsRequest metricsRequest2 = new MetricsRequest(this, conexao, "pagamento_ticket", MBFrameworkEstacionamento.getInstance(this).getCodigoCliente(), transacaoNepos != null ? transacaoNepos.mediaId : null);
                        metricsRequest2.execute();
                    }

                    // If a dialog is showing, such as the back confirmation, the screen stays open
                    // instead of moving to the receipt.
                    if (dialogo == null || !dialogo.isShowing()) {
                        Intent confirmacao = new Intent(this, ReciboNeposActivity.class);
                        confirmacao.putExtra("recibo_nepos", transacaoNepos);
                        confirmacao.putExtra("comprovante", true);
                        startActivity(confirmacao);

                        setResult(RESULT_OK);
                        finish();
                    }
                }
            }
        }
    }

    @Override
    public final void onFailure(ApiRequest conexao) {
        if (!isFinishing()) {
            if(conexao instanceof PedidoMidiaRequest) {
                // A failed media lookup is retried with a new request until tentativas reaches
                // 300. After that the error dialog is shown instead.
                if (tentativas >= 300) {
                    setResult(RESULTADO_PADRAO);
                    mostrarErro(getString(R.string.mb_erro_ao_verificar_pagamento));
                } else {
                    tentativas++;
                    conexaoPagamento = new PedidoMidiaRequest(this, this, ticket.mediaId);
                    conexaoPagamento.execute();
                }
            } else if (conexao.error.codigo == 11 || conexao.error.codigo == 12 || conexao.error.codigo == 4 || conexao.error.codigo == 7 || conexao.error.codigo == 9) {
                // códigos de erro que encerram a consulta do pagamento

                if (timerPagamento != null) {
                    timerPagamento.cancel();
                }

                // Codes 4, 7 and 9 get a specific reason inside mb_erro_transacao, while 11 and 12
                // fall to the default and use the generic connection message. A failure with any
                // other code matches neither branch, so nothing is done.
                String mensagemErro = "";
                switch (conexao.error.codigo) {
                    case 4: {
                        mensagemErro = getString(R.string.mb_erro_transacao, getString(R.string.mb_erro_transacao_expirada));
                        break;
                    }
                    case 7: {
                        mensagemErro = getString(R.string.mb_erro_transacao, getString(R.string.mb_erro_transacao_negada));
                        break;
                    }
                    case 9: {
                        mensagemErro = getString(R.string.mb_erro_transacao, getString(R.string.mb_erro_transacao_cancelada));
                        break;
                    }
                    default: {
                        mensagemErro = getString(R.string.mb_erro_conexao_pagar_ticket);
                        break;
                    }
                }

                if(MBFrameworkEstacionamento.getInstance(this).getNeposListener() != null) {
                    // Unlike the stale-transaction path, the listener gets the numeric code as a
                    // string, for example "7" for a denied transaction.
                    MBFrameworkEstacionamento.getInstance(this).getNeposListener().erroAoRealizarPagamentoNepos(ticket.mediaId, mensagemErro, String.valueOf(conexao.error.codigo), MBMeioPagamento.MBTipoPagamento.MBTipoPagamentoCartao);
                }

                EventTracker.trackPaymentEvent(this, EventTracker.buildPaymentConcludedEvent(this, R.string.mb_fb_cat_estacionamento, false, ticket.mediaId));

                EstacionamentoAnalytics.trackEventWithDetails(this, getString(R.string.mb_ga_pagar_estacionamento), getString(R.string.mb_ga_erro_ao_pagar), null, ticket.mediaId + "", null, null, null);

                String codigoCliente = MBFrameworkEstacionamento.getInstance(this).getCodigoCliente();
                MetricsRequest metricsRequest = new MetricsRequest(this, conexao, "pagamento_ticket", codigoCliente, transacaoNepos != null ? transacaoNepos.mediaId : null);
                metricsRequest.hasError = true;
                metricsRequest.labelError = null;
                metricsRequest.responseBody2 = conexao.getResponseBody();
                metricsRequest.execute();

                setResult(RESULTADO_PADRAO);

                mostrarErro(mensagemErro);
            }
        }
    }

    public final void mostrarErro(String mensagem) {
        // Only one dialog is shown at a time. If any dialog, including the back confirmation, is
        // already showing, this message is dropped.
        if (dialogo != null && dialogo.isShowing()) {
            return;
        }

        // The dialog is not cancelable, so the only way out is OK, handled by
        // ConfirmarPedidoNeposFinishListener.
        dialogo = new MaterialAlertDialogBuilder(this)
                .setTitle(R.string.mb_erro)
                .setMessage(mensagem)
                .setCancelable(false)
                .setPositiveButton(R.string.mb_ok, new ConfirmarPedidoNeposFinishListener(this))
                .create();
        dialogo.show();
    }

    @Override
    public final boolean onSupportNavigateUp() {
        // Up navigation asks for confirmation first. Returning false skips the default up
        // handling, leaving the choice to the Sim and Não listeners.
        dialogo = new MaterialAlertDialogBuilder(this)
                .setTitle(R.string.mb_titulo_atencao)
                .setMessage(R.string.mb_mensagem_voltar_de_pedido)
                .setCancelable(false)
                .setPositiveButton(R.string.mb_sim, new ConfirmarPedidoNeposOkListener(this))
                .setNegativeButton(R.string.mb_nao, new ConfirmarPedidoNeposCancelListener(this))
                .setOnCancelListener(new ConfirmarPedidoCancelListener(this))
                .create();
        dialogo.show();

        return false;
    }

    @Override
    public final void onBackPressed() {
        // super is not called, so Back only shows the dialog, and the activity is left through the
        // dialog's listeners.
        dialogo = new MaterialAlertDialogBuilder(this)
                .setTitle(R.string.mb_titulo_atencao)
                .setMessage(R.string.mb_mensagem_voltar_de_pedido)
                .setCancelable(false)
                .setPositiveButton(R.string.mb_sim, new ConfirmarPedidoNeposOkListener(this))
                .setNegativeButton(R.string.mb_nao, new ConfirmarPedidoNeposCancelListener(this))
                .setOnCancelListener(new ConfirmarPedidoCancelListener(this))
                .create();
        dialogo.show();
    }
}
