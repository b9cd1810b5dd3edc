/*
 * Shows a parking ticket's remaining amount and lets the user pay it with a saved tokenized card
 * or by PIX. onCreate binds the views, reads the ticket from the "ticketNepos" extra and calls
 * atualizarTela, which uses the stored payment methods and the saved card preferences to choose
 * which forms are visible. pagar and pagarComPix validate the optional CPF/CNPJ and check that the
 * session has not expired. They then either hand the payment to a registered Nepos listener
 * through an executor, or send a TokenOrderRequest or OrderRequest themselves. Responses come back
 * through onSuccess/onFailure, which dispatch on the request type, notify the listener, record
 * analytics and metrics, and open the confirmation or PIX screen. The ticket, the progress dialog
 * and the card fields loaded by carregarDadosCartao are shared across these steps, and onDestroy
 * cancels whatever requests are still pending.
 */
package br.com.ralratro.mbframeworkestacionamento;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AlertDialog;

import br.com.ralratro.mbframeworkestacionamento.conexao.ApiRequest;
import br.com.ralratro.mbframeworkestacionamento.conexao.CardQueryRequest;
import br.com.ralratro.mbframeworkestacionamento.conexao.EstadiaRequest;
import br.com.ralratro.mbframeworkestacionamento.conexao.MetricsRequest;
import br.com.ralratro.mbframeworkestacionamento.conexao.OrderRequest;
import br.com.ralratro.mbframeworkestacionamento.conexao.RequestCallback;
import br.com.ralratro.mbframeworkestacionamento.conexao.TokenOrderRequest;
import br.com.ralratro.mbframeworkestacionamento.conexao.TokenizationRequest;
import br.com.ralratro.mbframeworkestacionamento.modelo.EstacionamentoPreferences;
import br.com.ralratro.mbframeworkestacionamento.modelo.MBMeioPagamento;
import br.com.ralratro.mbframeworkestacionamento.modelo.MediaValidation;
import br.com.ralratro.mbframeworkestacionamento.modelo.ParkingSession;
import br.com.ralratro.mbframeworkestacionamento.util.CardUtils;
import br.com.ralratro.mbframeworkestacionamento.util.CurrencyFormatter;
import br.com.ralratro.mbframeworkestacionamento.util.DateUtils;
import br.com.ralratro.mbframeworkestacionamento.util.DocumentUtils;
import br.com.ralratro.mbframeworkestacionamento.util.EstacionamentoAnalytics;
import br.com.ralratro.mbframeworkestacionamento.util.EventBundleBuilder;
import br.com.ralratro.mbframeworkestacionamento.util.EventTracker;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

public class PagarTicketNeposActivity extends BaseActivity implements RequestCallback
{
    /**
     * Public constant fixed at 0 by the static initializer below.
     */
    public static final int CODIGO_PADRAO;

    static
    {
        CODIGO_PADRAO = 0;
    }

    /**
     * Registered in onCreate with a CardValidationResultCallback, so results from activities
     * started through it are handled there.
     */
    public ActivityResultLauncher<Intent> launcherRedirecionamento;

    /**
     * Opens ConfirmarPedidoNeposActivity after a successful card order or a fully paid re-query,
     * and routes the result to PagarTicketResultCallback2.
     */
    public ActivityResultLauncher<Intent> launcherConfirmacao;

    /**
     * Opens PagarTicketPixNeposActivity after a PIX order succeeds, and uses the same callback
     * type as the confirmation launcher.
     */
    public ActivityResultLauncher<Intent> launcherPix;

    /**
     * This layout and the next two are bound in onCreate only when a ticket arrived in the intent,
     * and atualizarTela toggles their visibility.
     */
    public LinearLayout layoutBotoesFormulario;

    public LinearLayout layoutCadastrarCartao;

    public LinearLayout layoutCartaoSalvo;

    public LinearLayout layoutFormularioCartao;

    public LinearLayout layoutFormularioPix;

    /**
     * Optional CPF/CNPJ for card payment. When it is empty, validarDocumento accepts it and an
     * empty document is sent with the order.
     */
    public EditText campoDocumentoCartao;

    /**
     * Shows the accumulated mensagemErro when document validation fails.
     */
    public TextView textoErrosCartao;

    /**
     * Shows cartaoMascarado when a complete saved card exists.
     */
    public EditText campoCartaoMascarado;

    public TextView textoNumeroTicket;

    public TextView textoEntradaTicket;

    public TextView textoTarifa;

    public EditText campoDocumentoPix;

    public LinearLayout layoutErrosPix;

    public TextView textoErrosPix;

    public ImageView imagemPoweredBy;

    /**
     * This field and the next two are filled by carregarDadosCartao from the per-client
     * preferences file, and default to empty strings when nothing is saved.
     */
    public String bandeiraCartao;

    public String cartaoIdentificador;

    public String cartaoMascarado;

    /**
     * Built up by validarDocumento, which appends a line per failure. Callers reset it to ""
     * before each validation round.
     */
    public String mensagemErro;

    /**
     * Sent as the token of a TokenOrderRequest. An empty value means no saved card is usable.
     */
    public String tokenCartao;

    /**
     * Only tested for emptiness here, as part of deciding whether a saved card is complete.
     */
    public String tokenizacaoCartaoId;

    /**
     * Each request reference below is cancelled and cleared in onDestroy.
     */
    public EstadiaRequest consultaTicketTask;

    public CardQueryRequest solicitacaoTask;

    public TokenizationRequest cadastroCartaoTask;

    public TokenOrderRequest solicitacaoCartaoTask;

    public OrderRequest solicitacaoPixTask;

    /**
     * Holds the most recently created alert dialog, so that onDestroy can dismiss it if it is
     * still showing.
     */
    public AlertDialog alertDialog;

    /**
     * Replaced for each operation and dismissed by the request callbacks, which all expect it to
     * be set before a response arrives.
     */
    public ProgressDialog progressDialog;

    /**
     * Created lazily by agendarValidacaoCartao, cancelled before each restart and in onDestroy.
     */
    public NeposTimeoutTimer temporizadorValidacao;

    /**
     * Once this reaches 300, agendarValidacaoCartao stops rescheduling and shows the card
     * validation error.
     */
    public int contadorValidacao;

    /**
     * Starts as the parcelable from the intent and is replaced by the result of a successful
     * EstadiaRequest.
     */
    public ParkingSession ticket;

    public LinearLayout layoutErrosCartao;

    /**
     * Inicia o processo de pagamento com o cartão.
     *
     * @param view view.
     */
    public void pagar(View view)
    {
        // Esconde o teclado virtual
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        // The keyboard is hidden first so that the error box or progress dialog shown next is not
        // covered.
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);

        // validarDocumento appends to this message, so it is cleared to avoid carrying text over
        // from an earlier attempt.
        mensagemErro = "";

        // validarDocumento returns true when the document is invalid. An empty field counts as
        // valid.
        if (validarDocumento(campoDocumentoCartao))
        {
            layoutErrosCartao.setVisibility(View.VISIBLE);
            textoErrosCartao.setText(mensagemErro);
            // Scrolls to the top, where the error box sits.
            findViewById(R.id.scrollView).scrollTo(0, 0);

            showError(this, getString(R.string.mb_campos_cartao_vazios));
        }
        else
        {
            EventTracker.trackPaymentEvent(this, new EventBundleBuilder(R.string.mb_fb_cat_estacionamento, PagarTicketNeposActivity.this, "pagar_estacionamento_iniciado").withTicket(this.ticket.mediaId));
            EstacionamentoAnalytics.trackSimpleEvent(this, getString(R.string.mb_ga_pagar_estacionamento), getString(R.string.mb_ga_solicitar_pagamento), "" + this.ticket.mediaId);

            // The expiry time is parsed without a zone in the pattern, so SimpleDateFormat reads
            // it in the device's default time zone.
            String sessionExpireTime = this.ticket.sessionExpireTime;

            DateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US);
            Date current = new Date(System.currentTimeMillis());
            Date parkingSessionExpirationDate = null;

            try
            {
                // If parsing fails, the date stays null and the ticket is treated as expired
                // below.
                parkingSessionExpirationDate = df.parse(sessionExpireTime);
            }
            catch (ParseException e)
            {
                e.printStackTrace();
            }

            // An expiry equal to the current instant still counts as valid, because only a
            // strictly earlier expiry is rejected.
            if (parkingSessionExpirationDate != null && !parkingSessionExpirationDate.before(current))
            {
                // The progress dialog cannot be dismissed by the user, so it stays until a request
                // callback or the delegated flow dismisses it.
                progressDialog = new ProgressDialog(this, R.style.MBAlertDialog);
                progressDialog.setMessage(getString(R.string.mb_carregando));
                progressDialog.setIndeterminate(true);
                progressDialog.setCancelable(false);
                progressDialog.show();

                // When the host app has registered a Nepos listener, the payment is delegated to
                // it instead of calling the API directly.
                MBFrameworkEstacionamentoNeposListener neposListener = MBFrameworkEstacionamento.getInstance(this).getNeposListener();

                if (neposListener != null)
                {
                    // The state object carries the activity, the ticket and the payment type into
                    // the runnable, which runs on the state's executor.
                    PagarTicketNeposState state = new PagarTicketNeposState(this);

                    state.ticket = this.ticket;
                    state.tipoPagamento = MBMeioPagamento.MBTipoPagamento.MBTipoPagamentoCartao;

                    state.executor.execute(new PagarTicketNeposPaymentRunnable(state));
                }
                else
                {
                    // Without a listener, the card order is sent directly from this activity.
                    pagarComCartao();
                }
            }
            else
            {
                // For an expired or unparseable session, the expiry is tracked and a
                // non-cancelable dialog is shown whose OK button goes to
                // PagarTicketNeposDismissListener.
                EventTracker.trackPaymentEvent(this, new EventBundleBuilder(R.string.mb_fb_cat_estacionamento, PagarTicketNeposActivity.this, "pagar_estacionamento_tempo_expirado"));
                EstacionamentoAnalytics.trackSimpleEvent(this, getString(R.string.mb_ga_pagar_estacionamento), getString(R.string.mb_ga_pagar_estacionamento_tempo_expirado), "" + this.ticket.mediaId);

                alertDialog = new MaterialAlertDialogBuilder(this)
                        .setTitle(R.string.mb_titulo_atencao)
                        .setMessage(R.string.mb_erro_ticket_expirado)
                        .setCancelable(false)
                        .setPositiveButton(R.string.mb_ok, new PagarTicketNeposDismissListener(this))
                        .create();
                alertDialog.show();
            }
        }
    }

    /**
     * Função para iniciar o processo de solicitação de pagamento com cartão Nepos.
     */
    public final void pagarComCartao()
    {

        // Reloads the card fields from preferences so the check below sees the current saved card,
        // not values cached on the activity.
        carregarDadosCartao();

        // If any of the four card fields is empty, there is no usable saved card. atualizarTela
        // re-renders the screen, which then shows the register-card layout instead of sending an
        // order.
        if (cartaoIdentificador.equalsIgnoreCase("") || bandeiraCartao.equalsIgnoreCase("") || tokenCartao.isEmpty() || tokenizacaoCartaoId.isEmpty())
        {
            atualizarTela();
        }
        else
        {
            // The document is validated again here because this method can also be reached without
            // going through pagar.
            if (validarDocumento(campoDocumentoCartao))
            {
                layoutErrosCartao.setVisibility(View.VISIBLE);
                textoErrosCartao.setText(mensagemErro);
                findViewById(R.id.scrollView).scrollTo(0, 0);

                showError(this, getString(R.string.mb_campos_cartao_vazios));
            }
            else
            {
                // Clears any error box left from an earlier failed validation before the order is
                // sent.
                layoutErrosCartao.setVisibility(View.GONE);
                solicitacaoCartaoTask = new TokenOrderRequest(this.getApplication(), this);
                // The parking id comes from the configured Nepos garage, not from the ticket.
                solicitacaoCartaoTask.parkingId = MBFrameworkEstacionamento.getInstance(this).getMBGaragemNepos().getIdEstacionamento();
                solicitacaoCartaoTask.mediaId = this.ticket.mediaId;
                // The amount is the remaining balance in cents, sent as a string. For example,
                // 1500 to pay with 500 already paid gives "1000".
                solicitacaoCartaoTask.amount = String.valueOf(this.ticket.amountToPayCents - this.ticket.amountPaidCents);
                solicitacaoCartaoTask.token = tokenCartao;
                solicitacaoCartaoTask.document = campoDocumentoCartao.getText().toString();
                // The activity is passed as the callback, so the outcome arrives in onSuccess or
                // onFailure under the TokenOrderRequest branch.
                solicitacaoCartaoTask.execute();
            }
        }
    }

    /**
     * Agenda a próxima verificação do cartão; ao atingir o limite, exibe o erro de validação.
     */
    public final void agendarValidacaoCartao()
    {
        // Only one countdown may run at a time. The timer is created on first use, and an existing
        // one is cancelled before it is restarted.
        CountDownTimer timer = temporizadorValidacao;

        if (timer == null)
        {
            temporizadorValidacao = new NeposTimeoutTimer(this);
        }
        else
        {
            timer.cancel();
        }

        // At 300 attempts the method stops scheduling and reports the failure instead.
        if (contadorValidacao >= 300)
        {
            // Nothing is shown on a finishing activity, because its window can no longer host a
            // dialog.
            if (isFinishing())
            {
                return;
            }

            if (progressDialog != null && progressDialog.isShowing())
            {
                progressDialog.dismiss();
            }

            if (temporizadorValidacao != null)
            {
                temporizadorValidacao.cancel();
            }

            // The dialog is assigned to dialogAviso, not alertDialog, and its OK button only
            // closes it.
            dialogAviso = new MaterialAlertDialogBuilder(this)
                    .setTitle(R.string.mb_titulo_erro_validar_cartao)
                    .setMessage(R.string.mb_erro_tente_novamente)
                    .setCancelable(false)
                    .setPositiveButton(R.string.mb_ok, null)
                    .show();
            return;
        }

        // Below the limit, the countdown simply restarts for the next check.
        temporizadorValidacao.start();
    }


    @Override
    public final void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // The layout must be set before any findViewById call below.
        setContentView(R.layout.mb_pagar_ticket_estacionamento_nepos);

        setupToolbar(R.string.mb_actionbar_pagamento);

        // Binds the views used by both payment forms and their error boxes.
        this.layoutFormularioCartao = findViewById(R.id.pagamento_formulario);
        textoErrosPix = findViewById(R.id.pagamento_texto_erros_pix);
        layoutErrosPix = findViewById(R.id.pagamento_layout_erros_pix);
        campoDocumentoPix = findViewById(R.id.pagamento_documento_pix);
        layoutFormularioPix = findViewById(R.id.pagamento_formulario_pix);
        layoutErrosCartao = findViewById(R.id.pagamento_layout_erros);
        campoDocumentoCartao = findViewById(R.id.pagamento_documento_cartao);
        textoErrosCartao = findViewById(R.id.pagamento_texto_erros);
        campoCartaoMascarado = findViewById(R.id.pagamento_numero_cartao_mascarado);
        textoNumeroTicket = findViewById(R.id.pagamento_numero_ticket);
        textoEntradaTicket = findViewById(R.id.pagamento_entrada_ticket);
        textoTarifa = findViewById(R.id.pagamento_tarifa_ticket);
        imagemPoweredBy = findViewById(R.id.poweredbyView);

        // The framework configuration can hide the powered-by image.
        if (MBFrameworkEstacionamento.getInstance(this).deveEsconderPoweredBy())
        {
            imagemPoweredBy.setVisibility(View.GONE);
        }

        // Result launchers must be registered during onCreate, before the activity is started, as
        // the Activity Result API requires.
        launcherRedirecionamento = registerForActivityResult(
                new ActivityResultContracts.StartActivityForResult(),
                new CardValidationResultCallback(this));

        // Confirmation and PIX results use separate launchers but the same callback class.
        launcherConfirmacao = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), new PagarTicketResultCallback2(this));

        launcherPix = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), new PagarTicketResultCallback2(this));

        if (getIntent() != null)
        {
            Bundle extras = getIntent().getExtras();

            // The ticket arrives as the "ticketNepos" parcelable extra.
            ticket = extras.getParcelable("ticketNepos");

            if (ticket != null)
            {
                // These three layouts are bound before atualizarTela because it changes their
                // visibility.
                this.layoutBotoesFormulario = findViewById(R.id.pagamento_wraper_botoes_formulario);
                this.layoutCadastrarCartao = findViewById(R.id.pagamento_wrapper_cadastrar_cartao);
                this.layoutCartaoSalvo = findViewById(R.id.pagamento_wrapper_cartao_salvo);

                this.atualizarTela();
            }
        }
    }

    @Override
    public final void onResume()
    {
        super.onResume();
        //ANALYTICS
        EstacionamentoAnalytics.trackScreenView(this, getString(R.string.mb_ga_pagar_estacionamento), "" + (this.ticket != null ? this.ticket.mediaId : null), null);
        EventTracker.trackScreen(this, getString(R.string.mb_fb_sw_pagar_estacionamento));
    }

    @Override
    public final void onDestroy()
    {
        // Each outstanding request is cancelled and its reference dropped so it is not left tied
        // to the destroyed activity.
        if (consultaTicketTask != null)
        {
            consultaTicketTask.cancel();
            consultaTicketTask = null;
        }
        if (solicitacaoTask != null)
        {
            solicitacaoTask.cancel();
            solicitacaoTask = null;
        }
        if (cadastroCartaoTask != null)
        {
            cadastroCartaoTask.cancel();
            cadastroCartaoTask = null;
        }

        if (solicitacaoCartaoTask != null)
        {
            solicitacaoCartaoTask.cancel();
            solicitacaoCartaoTask = null;
        }

        if (solicitacaoPixTask != null) {
            solicitacaoPixTask.cancel();
            solicitacaoPixTask = null;
        }

        // Open dialogs are dismissed so they do not outlive the activity's window.
        if (alertDialog != null && alertDialog.isShowing())
        {
            alertDialog.dismiss();
        }

        if (progressDialog != null && progressDialog.isShowing())
        {
            progressDialog.dismiss();
        }

        // Stops the validation countdown so it cannot fire after the activity is gone.
        if (temporizadorValidacao != null)
        {
            temporizadorValidacao.cancel();
        }


        // The parent's teardown runs after this activity's own cleanup.
        super.onDestroy();
    }

    /**
     * Exibe o aviso de redirecionamento para o parceiro.
     *
     * @param view view.
     */
    public void exibirDialogAvisoRedirecionamento(View view)
    {
        // Continue goes to PagarTicketNeposClickListener. Cancel uses a listener that does
        // nothing, and the dialog cannot be dismissed any other way.
        alertDialog = new MaterialAlertDialogBuilder(this)
                .setTitle(R.string.mb_titulo_atencao)
                .setMessage(R.string.mb_aviso_redirecionamento_parceiro)
                .setCancelable(false)
                .setPositiveButton(R.string.mb_continuar, new PagarTicketNeposClickListener(this))
                .setNegativeButton(R.string.mb_cancelar, new NoOpClickListener())
                .create();
        alertDialog.show();
    }

    /**
     * Responsável por apagar cartão armazenado.
     *
     * @param view view.
     */
    public void apagarCartao(View view)
    {
        // Yes hands removal of the saved card to PagarTicketNeposRemoverCartaoListener. No does
        // nothing.
        alertDialog = new MaterialAlertDialogBuilder(this)
                .setTitle(R.string.mb_titulo_confirmar_apagar)
                .setMessage(R.string.mb_mensagem_confirmar_apagar)
                .setCancelable(false)
                .setPositiveButton(R.string.mb_sim, new PagarTicketNeposRemoverCartaoListener(this))
                .setNegativeButton(R.string.mb_nao, new NoOpDialogClickListener())
                .create();
        alertDialog.show();
    }

    /**
     * Responsável por solicitar o pagamento do ticket via PIX.
     *
     * @param view view.
     */
    public void pagarComPix(View view)
    {
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        // Hides the keyboard before validation, for the same reason as in pagar.
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);

        // Hides any earlier PIX error and resets the message before validating again.
        layoutErrosPix.setVisibility(View.GONE);
        mensagemErro = "";

        // The PIX document is optional, so only a non-empty, invalid value stops the request.
        if (campoDocumentoPix.length() > 0 && validarDocumento(campoDocumentoPix))
        {   
            layoutErrosPix.setVisibility(View.VISIBLE);
            textoErrosPix.setText(mensagemErro);
            findViewById(R.id.scrollView).scrollTo(0, 0);
        }
        else
        {
            // Tracking for the PIX request passes null for the promotion, coupon and plate fields.
            EventTracker.trackPaymentEvent(this, new EventBundleBuilder(R.string.mb_fb_cat_estacionamento, PagarTicketNeposActivity.this, "solicitar_pgto_estac_pix_iniciado").withTicket(this.ticket.mediaId).withOptionalPromotionId(null).withCouponId(null).withPlate(null).withPlateUsed(null));
            EstacionamentoAnalytics.trackEventWithCoupon(this, getString(R.string.mb_ga_pagar_estacionamento), getString(R.string.mb_ga_solicitar_pagamento_com_pix), null, "" + this.ticket.mediaId, null);

            String sessionExpireTime = this.ticket.sessionExpireTime;

            // The same expiry rule as pagar applies: an unparseable or past expiry blocks the
            // payment.
            DateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US);
            Date current = new Date(System.currentTimeMillis());
            Date parkingSessionExpirationDate = null;

            try
            {
                parkingSessionExpirationDate = df.parse(sessionExpireTime);
            }
            catch (ParseException e)
            {
                e.printStackTrace();
            }

            if (parkingSessionExpirationDate != null && !parkingSessionExpirationDate.before(current))
            {
                progressDialog = new ProgressDialog(this, R.style.MBAlertDialog);
                progressDialog.setMessage(getString(R.string.mb_carregando));
                progressDialog.setIndeterminate(true);
                progressDialog.setCancelable(false);
                progressDialog.show();

                // With a registered listener, PIX payment is delegated through the executor, just
                // as card payment is.
                MBFrameworkEstacionamentoNeposListener neposListener = MBFrameworkEstacionamento.getInstance(this).getNeposListener();

                if (neposListener != null)
                {
                    PagarTicketNeposState state = new PagarTicketNeposState(this);

                    state.ticket = this.ticket;
                    state.tipoPagamento = MBMeioPagamento.MBTipoPagamento.MBTipoPagamentoPix;

                    state.executor.execute(new PagarTicketNeposPaymentRunnable(state));
                }
                else
                {
                    // Without a listener, the PIX order is sent directly. Its outcome comes back
                    // in the OrderRequest branches of onSuccess and onFailure.
                    solicitacaoPixTask = new OrderRequest(this.getApplication(), this);
                    solicitacaoPixTask.parkingId = MBFrameworkEstacionamento.getInstance(this).getMBGaragemNepos().getIdEstacionamento();
                    solicitacaoPixTask.mediaId = this.ticket.mediaId;
                    // Remaining balance in cents. For example, 2000 to pay with 0 paid gives
                    // "2000".
                    solicitacaoPixTask.amount = String.valueOf(this.ticket.amountToPayCents - this.ticket.amountPaidCents);
                    solicitacaoPixTask.document = campoDocumentoPix.getText().toString();
                    solicitacaoPixTask.execute();
                }
            }
            else
            {
                // An expired session gets the same tracking and dialog as the card path.
                EventTracker.trackPaymentEvent(this, new EventBundleBuilder(R.string.mb_fb_cat_estacionamento, PagarTicketNeposActivity.this, "pagar_estacionamento_tempo_expirado"));
                EstacionamentoAnalytics.trackSimpleEvent(this, getString(R.string.mb_ga_pagar_estacionamento), getString(R.string.mb_ga_pagar_estacionamento_tempo_expirado), "" + this.ticket.mediaId);

                alertDialog = new MaterialAlertDialogBuilder(this)
                        .setTitle(R.string.mb_titulo_atencao)
                        .setMessage(R.string.mb_erro_ticket_expirado)
                        .setCancelable(false)
                        .setPositiveButton(R.string.mb_ok, new PagarTicketNeposDismissListener(this))
                        .create();
                alertDialog.show();
            }
        }
    }

    /**
     * Função que realiza a consulta do ticket de estacionamento
     */
    public final void consultarTicket()
    {
        // Tracks that a ticket query has started before the request is sent.
        EventTracker.trackPaymentEvent(this, EventTracker.buildConsultItemEvent(this, this.ticket.mediaId, null, R.string.mb_fb_cat_estacionamento));
        EstacionamentoAnalytics.trackEventWithDetails(this, getString(R.string.mb_ga_pagar_estacionamento), getString(R.string.mb_ga_consultar_ticket), null, "" + this.ticket.mediaId, null, null, null);


        // Unlike the payment dialogs, this one can be cancelled by the user, and cancelling it
        // calls PagarTicketDismissListener.
        progressDialog = new ProgressDialog(this, R.style.MBAlertDialog);
        progressDialog.setMessage(getString(R.string.mb_consultando));
        progressDialog.setIndeterminate(true);
        progressDialog.setCancelable(true);
        progressDialog.setOnCancelListener(new PagarTicketDismissListener(this));
        progressDialog.show();

        // Results of this query go to a PagarTicketListener, not to this activity's onSuccess or
        // onFailure.
        consultaTicketTask = new EstadiaRequest(this, new PagarTicketListener(this), ticket.mediaId);
        consultaTicketTask.execute();
    }

    /**
     * Atualiza a tela com base na quantidade de meios de pagamento disponíveis.
     * Dados do ticket também são atualizados.
     */
    public final void atualizarTela()
    {
        // Ticket number and entry time are refreshed on every call, because the ticket may have
        // been replaced by a new query.
        textoNumeroTicket.setText(ticket.mediaId);

        try
        {
            // A parse failure leaves the entry time blank instead of aborting the screen update.
            textoEntradaTicket.setText(DateUtils.formatIsoDateTime(ticket.entryDateTime));
        }
        catch (ParseException e)
        {
            textoEntradaTicket.setText("");
        }

        // getRemainingAmount returns a decimal string in currency units. This value drives both
        // the layout choice and the displayed fee.
        double tarifaTotal = Double.parseDouble(ticket.getRemainingAmount());

        // When nothing is left to pay, every payment form, button group and the "or" separator are
        // hidden, so only the ticket details remain.
        if (tarifaTotal <= 0)
        {
            layoutFormularioCartao.setVisibility(View.GONE);
            layoutFormularioPix.setVisibility(View.GONE);
            layoutBotoesFormulario.setVisibility(View.GONE);
            layoutCadastrarCartao.setVisibility(View.GONE);
            layoutCartaoSalvo.setVisibility(View.GONE);
            findViewById(R.id.layout_ou).setVisibility(View.GONE);
        }
        else if (!EstacionamentoPreferences.loadMeiosPagamento(this).isEmpty())
        {
            // The stored payment-method list decides which forms appear. With an empty list and a
            // positive balance, the layouts are left as they are.
            ArrayList<MBMeioPagamento> meiosPagamento = EstacionamentoPreferences.loadMeiosPagamento(this);

            // Everything starts hidden, and the loop below turns on only what each stored method
            // needs.
            layoutBotoesFormulario.setVisibility(View.GONE);
            layoutFormularioCartao.setVisibility(View.GONE);
            layoutFormularioPix.setVisibility(View.GONE);
            findViewById(R.id.layout_ou).setVisibility(View.GONE);

            for (MBMeioPagamento meioPagamento : meiosPagamento)
            {
                // For a card method, the card form is shown, then either the register-card layout
                // or the saved-card layout, depending on whether the card data is complete.
                if (meioPagamento.getTipo().equals(MBMeioPagamento.MBTipoPagamento.MBTipoPagamentoCartao))
                {
                    layoutFormularioCartao.setVisibility(View.VISIBLE);
                    layoutBotoesFormulario.setVisibility(View.VISIBLE);

                    carregarDadosCartao();

                    // This is the same completeness test that pagarComCartao uses to decide
                    // whether an order can be sent.
                    if (cartaoIdentificador.equalsIgnoreCase("") || bandeiraCartao.equalsIgnoreCase("") || tokenCartao.isEmpty() || tokenizacaoCartaoId.isEmpty())
                    {
                        layoutFormularioCartao.setVisibility(View.VISIBLE);
                        layoutBotoesFormulario.setVisibility(View.GONE);
                        layoutCadastrarCartao.setVisibility(View.VISIBLE);
                        layoutCartaoSalvo.setVisibility(View.GONE);

                    }
                    else
                    {
                        layoutFormularioCartao.setVisibility(View.VISIBLE);
                        layoutBotoesFormulario.setVisibility(View.VISIBLE);
                        layoutCadastrarCartao.setVisibility(View.GONE);
                        layoutCartaoSalvo.setVisibility(View.VISIBLE);

                        campoCartaoMascarado.setText(cartaoMascarado);
                    }
                }
                // For a PIX method, the PIX form is shown and its document field receives focus.
                if (meioPagamento.getTipo().equals(MBMeioPagamento.MBTipoPagamento.MBTipoPagamentoPix))
                {
                    layoutFormularioPix.setVisibility(View.VISIBLE);
                    campoDocumentoPix.requestFocus();
                }
            }

            // The "or" separator appears only when exactly two methods are stored, such as card
            // plus PIX.
            if (meiosPagamento.size() == 2)
            {
                findViewById(R.id.layout_ou).setVisibility(View.VISIBLE);
            }
        }
        // The card fields are loaded on every path, including a zero balance, so they are never
        // null when read later.
        carregarDadosCartao();
        // Shows the same parsed remaining amount that chose the layout.
        textoTarifa.setText(CurrencyFormatter.formatCurrency(tarifaTotal));
    }


    /**
     * Carrega os dados do cartão a partir das shared preferences.
     */
    public final void carregarDadosCartao()
    {
        // The preferences file name is "CARTAONEPOS" followed by the client code and the parking
        // aggregator id, so each client and aggregator pair keeps its own saved card.
        String codigoCliente = String.valueOf(MBFrameworkEstacionamento.getInstance(this).getCodigoCliente());
        String agregadorIdEstacionamento = MBFrameworkEstacionamento.getInstance(this).getMBGaragemNepos().getAgregadorIdEstacionamento();
        int modoCartao = CardUtils.defaultValue;

        // Missing keys default to "", which callers treat as "no saved card".
        tokenCartao = getSharedPreferences("CARTAONEPOS" + codigoCliente + agregadorIdEstacionamento, Context.MODE_PRIVATE).getString("CARTAOTOKEN", "");
        tokenizacaoCartaoId = getSharedPreferences("CARTAONEPOS" + MBFrameworkEstacionamento.getInstance(this).getCodigoCliente() + MBFrameworkEstacionamento.getInstance(this).getMBGaragemNepos().getAgregadorIdEstacionamento(), Context.MODE_PRIVATE).getString("CARTAOTOKENIZATIONID", "");

        // The identifier comes from CardUtils, using the same client code and aggregator id as the
        // preferences file name.
        cartaoIdentificador = CardUtils.getNeposMaskedCard(this, String.valueOf(MBFrameworkEstacionamento.getInstance(this).getCodigoCliente()), MBFrameworkEstacionamento.getInstance(this).getMBGaragemNepos().getAgregadorIdEstacionamento());

        bandeiraCartao = getSharedPreferences("CARTAONEPOS" + MBFrameworkEstacionamento.getInstance(this).getCodigoCliente() + MBFrameworkEstacionamento.getInstance(this).getMBGaragemNepos().getAgregadorIdEstacionamento(), Context.MODE_PRIVATE).getString("BANDEIRACARTAO", "");
        SharedPreferences preferences = getSharedPreferences("CARTAONEPOS" + MBFrameworkEstacionamento.getInstance(this).getCodigoCliente() + MBFrameworkEstacionamento.getInstance(this).getMBGaragemNepos().getAgregadorIdEstacionamento(), Context.MODE_PRIVATE);
        // Combines the masked number and the brand, as in "**** 1234 (BRAND)". With nothing saved,
        // the result is " ()".
        cartaoMascarado = preferences.getString("CARTAOMASCARADO", "") + " (" + preferences.getString("BANDEIRACARTAO", "") + ")";
    }

    @Override
    public final void onSuccess(ApiRequest request)
    {
        MetricsRequest metricas;

        // Responses that arrive while the activity is finishing are ignored.
        if (isFinishing())
        {
            return;
        }

        // Every response closes the progress dialog opened by the request that produced it.
        if (progressDialog.isShowing())
        {
            progressDialog.dismiss();
        }

        // Reached by the re-query that onFailure starts for an unclassified card error, which
        // passes this activity as the callback.
        if (request instanceof EstadiaRequest)
        {
            // The fresh server copy of the ticket replaces the local one, and the screen is
            // redrawn from it.
            this.ticket = (ParkingSession) request.result;

            atualizarTela();
            EventTracker.trackPaymentEvent(this, EventTracker.buildConsultItemResultEvent(this, R.string.mb_fb_cat_estacionamento, true, this.ticket.mediaId));
            EstacionamentoAnalytics.trackEventWithDetails(this, getString(R.string.mb_ga_pagar_estacionamento), getString(R.string.mb_ga_sucesso_ao_consultar_ticket), null, "" + this.ticket.mediaId, null, null, null);

            // The query itself is recorded as a "consulta_ticket" metric.
            metricas = new MetricsRequest(this, request, "consulta_ticket", MBFrameworkEstacionamento.getInstance(this).getCodigoCliente(), this.ticket.mediaId);
            metricas.execute();

            // Após nova consulta, valor ainda pendente indica que o pagamento não foi concluído
            if (!(Double.parseDouble(this.ticket.getRemainingAmount()) <= 0))
            {
                // A remaining balance after the re-query means the card payment was not confirmed.
                // It is reported to the listener as a card error with no error code, and the
                // confirmation screen is not opened.
                String error = getString(R.string.mb_erro_conexao_pagar_ticket_consultado);

                if (MBFrameworkEstacionamento.getInstance(this).getNeposListener() != null)
                {
                    MBFrameworkEstacionamento.getInstance(this).getNeposListener().erroAoSolicitarPagamentoNepos(this.ticket.mediaId, error, null, MBMeioPagamento.MBTipoPagamento.MBTipoPagamentoCartao);
                }

                EventBundleBuilder evento = new EventBundleBuilder(R.string.mb_fb_cat_estacionamento, PagarTicketNeposActivity.this, "solicitar_pgto_estac_concluido").withSuccess(false);
                evento.params.putString("usou_placa", null);
                EventTracker.trackPaymentEvent(this, evento.withTicket(this.ticket.mediaId));
                EstacionamentoAnalytics.trackEventWithDetails(this, getString(R.string.mb_ga_pagar_estacionamento), getString(R.string.mb_ga_erro_solicitar_pagamento), error, "" + this.ticket.mediaId, null, null, null);
                // Records the payment as failed, with the error text and response body.
                registrarRequisicao(request, true, error, MBFrameworkEstacionamento.getInstance(this).getCodigoCliente());

                showError(this, error);

                return;
            }

            // A zero or negative balance is treated as a successful card payment.
            if (MBFrameworkEstacionamento.getInstance(this).getNeposListener() != null)
            {
                Date entrada = null;

                try
                {
                    // The entry time goes from ISO format to the formatted text and back to a Date
                    // using the "dd/MM/yyyy HH:mm" pattern. If parsing fails, null is passed to
                    // the listener.
                    entrada = new SimpleDateFormat("dd/MM/yyyy HH:mm", Locale.getDefault()).parse(DateUtils.formatIsoDateTime(this.ticket.entryDateTime));
                }
                catch (ParseException ignored) { }

                // The amount is converted to cents by rounding. For example, "12.50" becomes 1250.
                // On this path the balance is at most zero, so 0 or less is passed.
                MBFrameworkEstacionamento.getInstance(this).getNeposListener().sucessoAoSolicitarPagamentoNepos(this.ticket.mediaId, null, null, Math.round(Float.parseFloat(this.ticket.getRemainingAmount()) * 100), entrada, MBMeioPagamento.MBTipoPagamento.MBTipoPagamentoCartao);
            }

            EventTracker.trackPaymentEvent(this, new EventBundleBuilder(R.string.mb_fb_cat_estacionamento, PagarTicketNeposActivity.this, "solicitar_pgto_estac_concluido").withSuccess(true).withTicket(this.ticket.mediaId));
            EstacionamentoAnalytics.trackSimpleEvent(this, getString(R.string.mb_ga_pagar_estacionamento), getString(R.string.mb_ga_solicitou_pagamento_sucesso), "" + this.ticket.mediaId);

            registrarRequisicao(request, false, null, MBFrameworkEstacionamento.getInstance(this).getCodigoCliente());

            // The confirmation screen is opened with the updated ticket but without an integration
            // id.
            Intent intent = new Intent(this, ConfirmarPedidoNeposActivity.class);
            intent.putExtra("ticketNepos", this.ticket);

            launcherConfirmacao.launch(intent);
        }
        else if (request instanceof OrderRequest) {
            // PIX success: the integration id and the returned MediaValidation are used together.
            String integrationId = ((OrderRequest) request).integrationId;
            MediaValidation transacao = (MediaValidation) request.result;
            // Attaches the current ticket to the transaction so the PIX screen receives both in
            // one parcelable.
            transacao.media = this.ticket;

            if (MBFrameworkEstacionamento.getInstance(this).getNeposListener() != null) {
                Date entrada = null;

                try
                {
                    entrada = new SimpleDateFormat("dd/MM/yyyy HH:mm", Locale.getDefault()).parse(DateUtils.formatIsoDateTime(this.ticket.entryDateTime));
                }
                catch (ParseException ignored) { }

                // The listener receives the integration id, the validation URL and the remaining
                // amount in cents for a PIX payment.
                MBFrameworkEstacionamento.getInstance(this).getNeposListener().sucessoAoSolicitarPagamentoNepos(this.ticket.mediaId, integrationId, transacao.validationUrl, Math.round(Float.parseFloat(this.ticket.getRemainingAmount()) * 100), entrada, MBMeioPagamento.MBTipoPagamento.MBTipoPagamentoPix);

                EventTracker.trackPaymentEvent(this, new EventBundleBuilder(R.string.mb_fb_cat_estacionamento, PagarTicketNeposActivity.this, "solicitar_pgto_estac_pix_concluido").withTicket(this.ticket.mediaId).withSuccess(true).withOptionalPromotionId(null).withCouponId(null).withPlate(null).withPlateUsed(null));
                EstacionamentoAnalytics.trackEventWithCoupon(this, getString(R.string.mb_ga_pagar_estacionamento), getString(R.string.mb_ga_solicitou_pagamento_pix_com_sucesso), getString(R.string.mb_ga_label_pix),  "" + this.ticket.mediaId, null);

                // Here the metrics are recorded only when a listener is registered, because the
                // call sits inside the listener check.
                registrarRequisicao(request, false, null, MBFrameworkEstacionamento.getInstance(this).getCodigoCliente());
            }

            // The PIX screen always opens, with the transaction under the "transacao_pix" extra.
            Intent intent = new Intent(getApplicationContext(), PagarTicketPixNeposActivity.class);
            intent.putExtra("transacao_pix", transacao);

            launcherPix.launch(intent);
        }
        else if (request instanceof TokenOrderRequest)
        {
            // A successful card order carries an integration id, which is passed to the listener
            // and to the confirmation screen.
            String integrationId = ((TokenOrderRequest) request).integrationId;

            if (MBFrameworkEstacionamento.getInstance(this).getNeposListener() != null)
            {
                Date entrada = null;

                try
                {
                    entrada = new SimpleDateFormat("dd/MM/yyyy HH:mm", Locale.getDefault()).parse(DateUtils.formatIsoDateTime(this.ticket.entryDateTime));
                }
                catch (ParseException ignored) { }

                // Same cents conversion as above. For example, a remaining "7.30" gives 730.
                MBFrameworkEstacionamento.getInstance(this).getNeposListener().sucessoAoSolicitarPagamentoNepos(this.ticket.mediaId, integrationId, null, Math.round(Float.parseFloat(this.ticket.getRemainingAmount()) * 100), entrada, MBMeioPagamento.MBTipoPagamento.MBTipoPagamentoCartao);
            }

            EventTracker.trackPaymentEvent(this, new EventBundleBuilder(R.string.mb_fb_cat_estacionamento, PagarTicketNeposActivity.this, "solicitar_pgto_estac_concluido").withSuccess(true).withTicket(this.ticket.mediaId));
            EstacionamentoAnalytics.trackSimpleEvent(this, getString(R.string.mb_ga_pagar_estacionamento), getString(R.string.mb_ga_solicitou_pagamento_sucesso), "" + this.ticket.mediaId);

            // The confirmation screen receives both the integration id and the ticket.
            Intent intent = new Intent(this, ConfirmarPedidoNeposActivity.class);
            intent.putExtra("identificacao_integracao", integrationId);
            intent.putExtra("ticketNepos", this.ticket);

            launcherConfirmacao.launch(intent);
        }
    }

    @Override
    public final void onFailure(ApiRequest request)
    {
        EventBundleBuilder evento;

        String error;

        MetricsRequest metricas;

        // As in onSuccess, failures that arrive while the activity is finishing are ignored.
        if (isFinishing())
        {
            return;
        }

        if (progressDialog.isShowing())
        {
            progressDialog.dismiss();
        }

        if (request instanceof EstadiaRequest)
        {
            // A failed ticket query shows a connection error and tracks the failure, with the
            // plate flag left null.
            error = getString(R.string.mb_erro_conexao_pagar_ticket);

            evento = EventTracker.buildConsultItemResultEvent(this, R.string.mb_fb_cat_estacionamento, false, this.ticket.mediaId).withMessage(error);
            evento.params.putString("usou_placa", null);
            EventTracker.trackPaymentEvent(this, evento);
            EstacionamentoAnalytics.trackEventWithDetails(this, getString(R.string.mb_ga_pagar_estacionamento), getString(R.string.mb_ga_erro_ao_consultar_ticket), error, "" + this.ticket.mediaId, null, null, null);

            // The failure metric is sent only when a non-empty tracking id is configured.
            if (MBFrameworkEstacionamento.getInstance(this).getTrackingId() != null && !MBFrameworkEstacionamento.getInstance(this).getTrackingId().isEmpty())
            {
                metricas = new MetricsRequest(this, request, "consulta_ticket", MBFrameworkEstacionamento.getInstance(this).getCodigoCliente(), "" + this.ticket.mediaId);
                metricas.hasError = true;
                metricas.labelError = error;
                // The raw response body is attached to the metric.
                metricas.responseBody2 = request.getResponseBody();

                metricas.execute();
            }

            showError(this, error);
        }
        else if (request instanceof TokenOrderRequest)
        {
            // Starts from the generic connection message. codigoErro is the HTTP status as text,
            // and erro is the error code used to classify the failure.
            error = getString(R.string.mb_erro_conexao_pagar_ticket);

            String codigoErro = String.valueOf(((TokenOrderRequest) request).status);

            int erro = request.error.codigo;

            // Codes -401 and -500 are reported straight away, without asking the server whether
            // the payment went through.
            if (erro == -401 || erro == -500)
            {
                if (MBFrameworkEstacionamento.getInstance(this).getNeposListener() != null)
                {
                    MBFrameworkEstacionamento.getInstance(this).getNeposListener().erroAoSolicitarPagamentoNepos(this.ticket.mediaId, error, codigoErro, MBMeioPagamento.MBTipoPagamento.MBTipoPagamentoCartao);
                }

                evento = new EventBundleBuilder(R.string.mb_fb_cat_estacionamento, PagarTicketNeposActivity.this, "solicitar_pgto_estac_concluido").withSuccess(false);
                evento.params.putString("usou_placa", null);
                EventTracker.trackPaymentEvent(this, evento.withTicket(this.ticket.mediaId));
                EstacionamentoAnalytics.trackEventWithDetails(this, getString(R.string.mb_ga_pagar_estacionamento), getString(R.string.mb_ga_erro_solicitar_pagamento), error, "" + this.ticket.mediaId, null, null, null);

                registrarRequisicao(request, true, error, MBFrameworkEstacionamento.getInstance(this).getCodigoCliente());

                showError(this, error);
            }
            else if (erro == 11 || erro == 12 || erro == 4 || erro == 7 || erro == 9)
            {
                // consultarTicket opens a new progress dialog before the error dialog below is
                // shown.
                consultarTicket();

                if (request.error.codigo == 9)
                {
                    // Code 9 becomes the cancelled-transaction message inside the
                    // mb_erro_transacao template.
                    error = getString(R.string.mb_erro_transacao, getString(R.string.mb_erro_transacao_cancelada));
                }

                if (request.error.codigo == 7)
                {
                    // Code 7 becomes the denied-transaction message.
                    error = getString(R.string.mb_erro_transacao, getString(R.string.mb_erro_transacao_negada));
                }

                if (request.error.codigo == 4)
                {
                    // Code 4 becomes the expired-transaction message.
                    error = getString(R.string.mb_erro_transacao, getString(R.string.mb_erro_transacao_expirada));
                }

                if (MBFrameworkEstacionamento.getInstance(this).getNeposListener() != null)
                {
                    MBFrameworkEstacionamento.getInstance(this).getNeposListener().erroAoSolicitarPagamentoNepos(this.ticket.mediaId, error, codigoErro, MBMeioPagamento.MBTipoPagamento.MBTipoPagamentoCartao);
                }

                evento = new EventBundleBuilder(R.string.mb_fb_cat_estacionamento, PagarTicketNeposActivity.this, "solicitar_pgto_estac_concluido").withSuccess(false);
                evento.params.putString("usou_placa", null);
                EventTracker.trackPaymentEvent(this, evento.withTicket(this.ticket.mediaId));
                EstacionamentoAnalytics.trackEventWithDetails(this, getString(R.string.mb_ga_pagar_estacionamento), getString(R.string.mb_ga_erro_solicitar_pagamento), error, "" + this.ticket.mediaId, null, null, null);

                showError(this, error);

                // Metrics are recorded after the error is shown, using the specialized message
                // when one was chosen.
                registrarRequisicao(request, true, error, MBFrameworkEstacionamento.getInstance(this).getCodigoCliente());
            }
            else
            {
                // Any other code: the error is reported first, then the ticket is queried again
                // with this activity as the callback, so the EstadiaRequest branch of onSuccess
                // decides from the fresh balance whether the payment actually went through.
                if (MBFrameworkEstacionamento.getInstance(this).getNeposListener() != null)
                {
                    MBFrameworkEstacionamento.getInstance(this).getNeposListener().erroAoSolicitarPagamentoNepos(this.ticket.mediaId, error, codigoErro, MBMeioPagamento.MBTipoPagamento.MBTipoPagamentoCartao);
                }

                evento = new EventBundleBuilder(R.string.mb_fb_cat_estacionamento, PagarTicketNeposActivity.this, "solicitar_pgto_estac_concluido").withSuccess(false);
                evento.params.putString("usou_placa", null);
                EventTracker.trackPaymentEvent(this, evento.withTicket(this.ticket.mediaId));
                EstacionamentoAnalytics.trackEventWithDetails(this, getString(R.string.mb_ga_pagar_estacionamento), getString(R.string.mb_ga_erro_solicitar_pagamento), error, "" + this.ticket.mediaId, null, null, null);

                // Consulta o ticket novamente para verificar se o pagamento foi concluído
                EventTracker.trackPaymentEvent(this, EventTracker.buildConsultItemEvent(this, this.ticket.mediaId, null, R.string.mb_fb_cat_estacionamento));
                EstacionamentoAnalytics.trackEventWithDetails(this, getString(R.string.mb_ga_pagar_estacionamento), getString(R.string.mb_ga_consultar_ticket), null, "" + this.ticket.mediaId, null, null, null);

                // A cancelable progress dialog replaces the one dismissed above, and cancelling it
                // calls PagarTicketCancelListener2.
                progressDialog = new ProgressDialog(this, R.style.MBAlertDialog);
                progressDialog.setMessage(getString(R.string.mb_consultando));
                progressDialog.setIndeterminate(true);
                progressDialog.setCancelable(true);
                progressDialog.setOnCancelListener(new PagarTicketCancelListener2(this));
                progressDialog.show();

                consultaTicketTask = new EstadiaRequest(this, this, this.ticket.mediaId);
                consultaTicketTask.execute();
            }
        }
        else if (request instanceof OrderRequest)
        {
            // PIX failure: the server's message is preferred, and the generic unexpected-error
            // text is used only when that message is empty.
            error = getString(R.string.mb_erro_conexao_inesperado);
            String codigoErro = String.valueOf(((OrderRequest) request).status);
            String erroMostrado = !request.error.getMensagem().equalsIgnoreCase("") ? request.error.getMensagem() : error;

            if (this.progressDialog != null && this.progressDialog.isShowing())
            {
                this.progressDialog.dismiss();
            }

            // The error is shown before the listener, analytics and metrics are notified.
            showError(this, erroMostrado);

            if (MBFrameworkEstacionamento.getInstance(this).getNeposListener() != null)
            {
                // The listener receives the same text that was shown, together with the HTTP
                // status as the code.
                MBFrameworkEstacionamento.getInstance(this).getNeposListener().erroAoSolicitarPagamentoNepos(this.ticket.mediaId, erroMostrado, codigoErro, MBMeioPagamento.MBTipoPagamento.MBTipoPagamentoPix);
            }

            EventTracker.trackPaymentEvent(this, new EventBundleBuilder(R.string.mb_fb_cat_estacionamento, PagarTicketNeposActivity.this, "solicitar_pgto_estac_pix_concluido").withTicket(this.ticket.mediaId).withSuccess(false).withOptionalPromotionId(null).withCouponId(null).withPlate(null).withPlateUsed(null));
            EstacionamentoAnalytics.trackEventWithCoupon(this, getString(R.string.mb_ga_pagar_estacionamento), getString(R.string.mb_ga_erro_ao_solicitar_pagamento_pix), erroMostrado, "" + this.ticket.mediaId, null);

            // Records the PIX failure with the displayed message and the response body.
            registrarRequisicao(request, true, erroMostrado, MBFrameworkEstacionamento.getInstance(this).getCodigoCliente());
        }
    }

    /**
     * Realiza a validação de CPF ou CNPJ com base no parâmetro.
     *
     * @param campoDocumento campo com CPF ou CNPJ.
     * @return true caso o documento informado seja inválido.
     */
    public final boolean validarDocumento(EditText campoDocumento)
    {
        // A null message is turned into "" so that it can be appended to below.
        if (mensagemErro == null)
        {
            mensagemErro = "";
        }

        // An empty field, a valid CPF or a valid CNPJ all pass. Only non-empty text that is
        // neither fails.
        if (campoDocumento.length() == 0 || DocumentUtils.isValidCpf(campoDocumento.getText().toString()) || DocumentUtils.isValidCnpj(campoDocumento.getText().toString()))
        {
            return false;
        }
        else
        {
            // Each failure goes on its own line. For example, "" becomes the invalid-document
            // text, while an existing "A" becomes "A" plus a newline plus that text.
            if (!mensagemErro.equalsIgnoreCase(""))
            {
                mensagemErro += "\n";
            }
            mensagemErro += getString(R.string.mb_cpf_cnpj_invalido);
            return true;
        }
    }

    /**
     * Registra as métricas de uma requisição.
     *
     * @param request  requisição a ser registrada.
     * @param erro     true caso tenha ocorrido erro, false caso contrário.
     * @param mensagem mensagem de erro.
     */
    public final void registrarRequisicao(ApiRequest request, boolean erro, String mensagem, String codigoCliente)
    {
        MetricsRequest metricas;

        // A null request is ignored and no metric is sent.
        if (request != null)
        {
            // Payment metrics are labelled "pagamento_ticket" and carry the ticket's mediaId, or
            // null when there is no ticket.
            metricas = new MetricsRequest(this, request, "pagamento_ticket", codigoCliente, (this.ticket != null ? this.ticket.mediaId : null));

            // Error details and the response body are attached only for failures. Successful
            // requests send the metric without them.
            if (erro)
            {
                metricas.hasError = erro;
                metricas.labelError = mensagem;
                metricas.responseBody2 = request.getResponseBody();
            }

            metricas.execute();
        }
    }
}
