/*
 * Shows one parking discount promotion taken from the launching intent and drives validation of
 * its ticket. For coupon promotions, each scanned fiscal coupon code is appended to ticket.notes.
 * startValidation then sends the ticket through TicketValidacaoRequest, and the answer arrives in
 * onSuccess or onFailure, which reopen the coupon dialog, report a rejected coupon, or offer a
 * retry. On the simple path, a reached promotion returns the updated ticket with RESULT_OK and
 * finishes, while back press returns RESULT_CANCELED. The fields ticket, previousError,
 * dialogTitle and alertDialog carry state between these steps, and the validation steps also
 * report analytics and metrics events.
 */
package br.com.ralratro.mbframeworkestacionamento;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import br.com.ralratro.mbframeworkestacionamento.barcode.BarcodeResult;
import br.com.ralratro.mbframeworkestacionamento.conexao.ApiRequest;
import br.com.ralratro.mbframeworkestacionamento.conexao.MetricsRequest;
import br.com.ralratro.mbframeworkestacionamento.conexao.RequestCallback;
import br.com.ralratro.mbframeworkestacionamento.conexao.TicketValidacaoRequest;
import br.com.ralratro.mbframeworkestacionamento.modelo.ParkingTicket2;
import br.com.ralratro.mbframeworkestacionamento.modelo.PromocaoEstacionamentoWPS;
import br.com.ralratro.mbframeworkestacionamento.modelo.ResultadoValidacao;
import br.com.ralratro.mbframeworkestacionamento.util.CardUtils;
import br.com.ralratro.mbframeworkestacionamento.util.CurrencyFormatter;
import br.com.ralratro.mbframeworkestacionamento.util.DateUtils;
import br.com.ralratro.mbframeworkestacionamento.util.EstacionamentoAnalytics;
import br.com.ralratro.mbframeworkestacionamento.util.EventBundleBuilder;
import br.com.ralratro.mbframeworkestacionamento.util.EventTracker;

import com.squareup.picasso.Picasso;

import java.util.ArrayList;

/**
 * Screen for one promotion and its ticket. It is also the callback of TicketValidacaoRequest, so
 * request outcomes land in onSuccess and onFailure on this same instance.
 */
public class PromocaoEstacionamentoWPSActivity extends PromocaoEstacionamentoActivity implements RequestCallback {

    /**
     * Promotion read from the intent in loadPromotionData. It is also written into
     * ticket.promotion there and in onSuccess, and sendInvoice reads it from there.
     */
    public PromocaoEstacionamentoWPS promocao;
    /**
     * Ticket being validated. Its notes list collects the scanned coupons on this side. onSuccess
     * replaces the ticket with the server copy but moves this notes list onto it.
     */
    public ParkingTicket2 ticket;
    /**
     * Threshold for the promotion target and for a coupon amount; only values above it count as
     * positive.
     */
    public static final int DEFAULT_VALUE = 0;
    /**
     * Error text of the last rejected coupon, which showCouponDialog puts above the ticket
     * message. It is set only in onSuccess.
     */
    public String previousError;
    /**
     * Dialog currently on screen. showCouponDialog dismisses it before building a new one, so
     * coupon dialogs do not stack.
     */
    public AlertDialog alertDialog;
    /**
     * Coupon dialog title, chosen in onSuccess from the validation result.
     */
    public String dialogTitle;
    /**
     * Validation request in flight, kept so that onDestroy can cancel it.
     */
    public TicketValidacaoRequest validateTask;

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * Fills the screen from the intent extras. When the intent or the promotion extra is null, no
     * view is filled. A null ticket simply gets no promotion link.
     */
    @Override
    public final void loadPromotionData() {
        Intent intent = getIntent();
        if (intent != null) {
            promocao = intent.getParcelableExtra("promocaoEstacionamentoWPS");
            ticket = intent.getParcelableExtra("ticket");

            // Links the ticket to the promotion, which sendInvoice later reads as
            // ticket.promotion.
            if (ticket != null)
                ticket.promotion = promocao;

            if (promocao != null) {
                // imagem
                ImageView img = findViewById(R.id.promocao_estacionamento_imagem);
                ProgressBar imgProgress = findViewById(R.id.promocao_estacionamento_imagem_progress);
                // With an image URL, Picasso loads it and hands the progress bar to
                // PromocaoImagemCallback, and a failed load leaves a transparent placeholder.
                // Without a URL, the whole image wrapper is hidden.
                if (!TextUtils.isEmpty(promocao.getImagem())) {
                    // downloading
                    Picasso.get().load(Uri.parse(promocao.getImagem())).error(android.R.color.transparent).into(img, new PromocaoImagemCallback(this, imgProgress));
                } else
                    findViewById(R.id.promocao_estacionamento_wrapper_img).setVisibility(View.GONE);

                // titulo
                TextView txtTitulo = findViewById(R.id.promocao_estacionamento_titulo);
                txtTitulo.setText(promocao.getTitulo());
                // detalhes
                if (!TextUtils.isEmpty(promocao.getDescricao())) {
                    // The description view is made visible only when there is text; otherwise it
                    // keeps the visibility set by the layout.
                    TextView txtDetalhes = findViewById(R.id.promocao_estacionamento_detalhes);
                    txtDetalhes.setText(promocao.getDescricao());
                    txtDetalhes.setVisibility(View.VISIBLE);
                }

                // validade
                if (null != promocao.getDataValidade()) {
                    // The validity block appears only when a date exists, formatted by
                    // DateUtils.formatDate.
                    findViewById(R.id.promocao_estacionamento_wrapper_validade).setVisibility(View.VISIBLE);
                    TextView txtValidade = findViewById(R.id.promocao_estacionamento_validade);
                    txtValidade.setText(DateUtils.formatDate(promocao.getDataValidade()));
                }

                // action buttons
                if (promocao.isCupom() && promocao.getValorAlvo() != 0.f) {
                    // bt enviar cupons fiscais
                    Button btEnviarCupons = findViewById(R.id.promocao_estacionamento_bt_enviar_cupons);
                    // Coupon promotions with a nonzero target get the send-coupons button; every
                    // other case gets the use-discount button. For example, isCupom true with
                    // target 0 falls through to the use-discount button.
                    btEnviarCupons.setOnClickListener(new EnviarCupomFiscalClickListener(this));
                    btEnviarCupons.setVisibility(View.VISIBLE);
                } else {
                    // bt utilizar desconto
                    Button btUtilizar = findViewById(R.id.promocao_estacionamento_bt_utilizar_desconto);
                    btUtilizar.setOnClickListener(new PromocaoWPSConsultarClickListener(this));
                    btUtilizar.setVisibility(View.VISIBLE);
                }

                // regulamento
                if (!TextUtils.isEmpty(promocao.getRegulamento())) {
                    // The regulation wrapper and its button are shown together only when
                    // regulation text exists; otherwise the wrapper is hidden.
                    View wrapper = findViewById(R.id.promocao_estacionamento_wrapper_regulamento);
                    Button btReg = findViewById(R.id.promocao_estacionamento_bt_regulamento);
                    btReg.setOnClickListener(new PromocaoWPSRegulamentoClickListener(this));

                    wrapper.setVisibility(View.VISIBLE);
                    btReg.setVisibility(View.VISIBLE);
                } else findViewById(R.id.promocao_estacionamento_wrapper_regulamento).setVisibility(View.GONE);
            }
        }
    }

    /**
     * Trata o código informado: reabre o diálogo de cupons, abre o leitor de QR code ou inicia a validação
     */
    @Override
    public final void handleTicketCode(final String barcodeValue) {
        // Clears any validation progress still on screen before the code is handled.
        if (progressDialog != null && progressDialog.isShowing())
            progressDialog.dismiss();

        // A null value means the scan was cancelled. The coupon dialog reopens only if coupons
        // were already added, so a first cancelled scan leaves the plain promotion screen.
        if (barcodeValue == null) { // evento qrcode cancelado
            if (ticket.notes != null && ticket.notes.size() > 0)
                showCouponDialog();
        } else if (barcodeValue.isEmpty()) {
            // An empty string asks for a scan: BarcodeActivity opens with autofocus, without
            // flash, and with the coupon QR prompt.
            Intent intent = new Intent(this, BarcodeActivity.class);
            intent.putExtra("AutoFocus", true);
            intent.putExtra("UseFlash", false);
            intent.putExtra("BarcodeFormat", 256);
            String barcodeMessage = getString(R.string.mb_aponte_camera_qr_code_cupom_fiscal);
            intent.putExtra("BarcodeMessage", barcodeMessage);
            // Request code 1 is the code onActivityResult checks before reading the scanned value.
            startActivityForResult(intent, 1);
        } else {
            // Any other value is taken as a coupon code. A new ResultadoValidacao holding only
            // that code is appended to the ticket notes, and the list is created on first use.
            ResultadoValidacao result = new ResultadoValidacao();
            result.qrCode = barcodeValue;

            if (ticket.notes == null)
                ticket.notes = new ArrayList<>();

            ticket.notes.add(result);

            int mb_fb_cat_desconto_estacionamento = R.string.mb_fb_cat_desconto_estacionamento;
            int mb_fb_item_tipo_desconto_nota_fiscal = R.string.mb_fb_item_tipo_desconto_nota_fiscal;
            String id = String.valueOf(promocao.getIdPromocao());
            String ticketParking = ticket.ticketNumber;
            // Reports the start of a consult of the invoice-discount type; the ticket number is
            // attached only when the ticket has one.
            EventBundleBuilder eventBundleBuilder = new EventBundleBuilder(mb_fb_cat_desconto_estacionamento, this, "consultar_item_iniciado").withItemType(mb_fb_item_tipo_desconto_nota_fiscal).withOptionalPromotionId(id);
            EventBundleBuilder eventBundle = ticketParking != null ? eventBundleBuilder.withTicket(ticketParking) : eventBundleBuilder;
            EventTracker.trackPaymentEvent(this, eventBundle);

            String ga_promocao = getString(R.string.mb_ga_promocao);
            String ga_estacionamento_consultar_desconto_cupom_fiscal = getString(R.string.mb_ga_consultar_desconto_cupom_fiscal);
            String promotionName = promocao.getTitulo(); // Nome da promoção
            String transactionTicket = ticket.ticketNumber;
            // The detailed analytics call gets an empty QR code field rather than barcodeValue,
            // plus a fresh empty StringBuilder for formatarIdPromocao.
            String qrCode = "";
            String licensePlate = MBFrameworkEstacionamento.getInstance(this).getPlaca(); // Placa do automóvel do usuário
            StringBuilder cpfCnpj = new StringBuilder();

            EstacionamentoAnalytics.trackEventWithDetails(this, ga_promocao, ga_estacionamento_consultar_desconto_cupom_fiscal, promotionName, transactionTicket, qrCode, licensePlate, PromocaoWPSFormatter.formatarIdPromocao(promocao, cpfCnpj));

            // Validation starts only after the note is appended. onSuccess treats the last note of
            // the returned ticket as this coupon and drops the last local note if it is rejected.
            startValidation();
        }
    }

    /**
     * Repassa o envio da nota fiscal ao listener WPS, se houver
     */
    @Override
    public final String sendInvoice() {
        // Hands invoice sending to the registered WPS listener with the ticket number, WPS garage
        // id, promotion id and plate. It returns null when no listener is registered, and it needs
        // ticket.promotion to have been set.
        if (MBFrameworkEstacionamento.getInstance(this).getWPSListener() != null) {
            return MBFrameworkEstacionamento.getInstance(this).getWPSListener().envioNotaFiscal(this, ticket.ticketNumber, MBFrameworkEstacionamento.getInstance(this).getMBGaragemWPS().getGaragemId(), ticket.promotion.getIdPromocao(), MBFrameworkEstacionamento.getInstance(this).getPlaca());
        } else {
            return null;
        }
    }

    /**
     * Inicia o processo de validação de Notas Fiscais
     */
    public final void startValidation() {
        // Each call replaces progressDialog with a new indeterminate one; a user cancel goes to
        // PromocaoCancelListener2.
        progressDialog = new ProgressDialog(this, R.style.MBAlertDialog);
        progressDialog.setMessage(getString(R.string.mb_aguarde_validando_cupom_fiscal));
        progressDialog.setIndeterminate(true);
        progressDialog.setCancelable(true);
        progressDialog.setOnCancelListener(new PromocaoCancelListener2(this));
        progressDialog.show();

        // executando validação
        validateTask = new TicketValidacaoRequest(this, this, ticket, MBFrameworkEstacionamento.getInstance(this).getCodigoCliente());
        // Both onSuccess and onFailure dismiss the progress dialog shown above before they handle
        // the answer.
        validateTask.execute();
    }

    /**
     * Builds the coupon dialog from the current ticket, dialogTitle and previousError. It cannot
     * be cancelled, so the user must choose to add another coupon, to cancel, or, only when
     * ticket.promotionReached, to conclude and apply the discount.
     */
    public final void showCouponDialog() {
        if (alertDialog != null)
            alertDialog.dismiss();

        String message = ticket.message;
        // A stored rejection goes above the ticket message, separated by a blank line:
        // previousError "A" and message "B" give "A", an empty line, then "B". The stored text is
        // kept across openings, and only another rejection in onSuccess replaces it.
        if (previousError != null && !previousError.isEmpty())
            message = previousError + "\n\n" + message;

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(dialogTitle);
        builder.setMessage(message);
        builder.setCancelable(false);
        builder.setNeutralButton(getString(R.string.mb_adicionar_novo_cupom_fiscal), new PromocaoWPSEnviarCupomClickListener(this));
        if (ticket.promotionReached)
            builder.setPositiveButton(getString(R.string.mb_concluir_ativar_desconto), new AplicarDescontoClickListener(this));
        builder.setNegativeButton(getString(R.string.mb_cancelar), new CancelarDescontoClickListener(this));

        alertDialog = builder.create();
        alertDialog.show();
    }

    @Override
    public final void onBackPressed() {
        // Marks the result as cancelled before the superclass handles back, so the caller receives
        // no ticket.
        setResult(Activity.RESULT_CANCELED);
        super.onBackPressed();
    }

    @Override
    public final void onDestroy() {
        // Cancels a validation still in flight before the activity goes away; onSuccess and
        // onFailure also skip their work while the activity is finishing.
        if (validateTask != null) {
            validateTask.cancel();
            validateTask = null;
        }

        super.onDestroy();
    }

    /**
     * Com o resultado do scanner, se obtivermos um resultado, vamos realizar a validacao dos cupons
     */
    @Override
    public final void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only the scan that handleTicketCode launched with code 1 is handled here.
        if (requestCode == 1) {
            if (resultCode == Activity.RESULT_OK && data != null) {
                BarcodeResult barcode = data.getParcelableExtra("Barcode");

                ResultadoValidacao result = new ResultadoValidacao();
                // Every U+FEFF byte order mark is stripped from the scanned value before it is
                // stored as the coupon code.
                result.qrCode = barcode.valor.replace("\ufeff", "");

                if (ticket.notes == null)
                    ticket.notes = new ArrayList<>();

                // Same append-then-validate sequence as the coupon branch of handleTicketCode.
                ticket.notes.add(result);

                int mb_fb_cat_desconto_estacionamento = R.string.mb_fb_cat_desconto_estacionamento;
                int mb_fb_item_tipo_desconto_nota_fiscal = R.string.mb_fb_item_tipo_desconto_nota_fiscal;
                String id = String.valueOf(promocao.getIdPromocao());
                String ticketParking = ticket.ticketNumber;
                EventBundleBuilder eventBundleBuilder = new EventBundleBuilder(mb_fb_cat_desconto_estacionamento, this, "consultar_item_iniciado").withItemType(mb_fb_item_tipo_desconto_nota_fiscal).withOptionalPromotionId(id);
                EventBundleBuilder eventBundle = ticketParking != null ? eventBundleBuilder.withTicket(ticketParking) : eventBundleBuilder;
                EventTracker.trackPaymentEvent(this, eventBundle);

                String ga_promocao = getString(R.string.mb_ga_promocao);
                String ga_estacionamento_consultar_desconto_cupom_fiscal = getString(R.string.mb_ga_consultar_desconto_cupom_fiscal);
                String promotionName = promocao.getTitulo(); // Nome da promoção
                String transactionTicket = ticket.ticketNumber;
                String qrCode = "";
                String licensePlate = MBFrameworkEstacionamento.getInstance(this).getPlaca(); // Placa do automóvel do usuário
                StringBuilder cpfCnpj = new StringBuilder();

                EstacionamentoAnalytics.trackEventWithDetails(this, ga_promocao, ga_estacionamento_consultar_desconto_cupom_fiscal, promotionName, transactionTicket, qrCode, licensePlate, PromocaoWPSFormatter.formatarIdPromocao(promocao, cpfCnpj));

                startValidation();
            } else if (ticket.notes != null && !ticket.notes.isEmpty()) {
                showCouponDialog();
            }
        }
    }

    @Override
    public final void onSuccess(ApiRequest request) {
        // Runs for a completed request unless the activity is closing.
        if (!isFinishing()) {
            if (progressDialog.isShowing())
                progressDialog.dismiss();

            // request.result is cast to ParkingTicket2, and the promotion is attached again to
            // that server copy.
            final ParkingTicket2 updatedTicket = (ParkingTicket2) request.result;
            updatedTicket.promotion = promocao;

            // validando o que foi recebido
            if (promocao.isCupom() && promocao.getValorAlvo() > DEFAULT_VALUE) {

                // Coupon path, taken only when the target is above zero. It reports a completed
                // consult, then either rejects the last coupon, reports an earlier invalid one, or
                // reopens the coupon dialog.
                int mb_fb_cat_desconto_estacionamento = R.string.mb_fb_cat_desconto_estacionamento;
                int mb_fb_item_tipo_nota_fiscal = R.string.mb_fb_item_tipo_nota_fiscal;
                String id = String.valueOf(promocao.getIdPromocao());
                String ticketParking = ticket.ticketNumber;
                EventBundleBuilder eventBundle = EventTracker.buildConsultItemConcludedEvent(mb_fb_cat_desconto_estacionamento, mb_fb_item_tipo_nota_fiscal, this, ticketParking, id, true);
                EventTracker.trackPaymentEvent(this, eventBundle);

                String ga_promocao = getString(R.string.mb_ga_promocao);
                String ga_estacionamento_desconto_cupom_fiscal_consultado_com_sucesso = getString(R.string.mb_ga_desconto_cupom_fiscal_consultado_com_sucesso);
                String promotionName = promocao.getTitulo(); // Nome da promoção
                String transactionTicket = ticket.ticketNumber;
                String qrCode = "";
                String licensePlate = MBFrameworkEstacionamento.getInstance(this).getPlaca(); // Placa do automóvel do usuário
                StringBuilder cpfCnpj = new StringBuilder();

                EstacionamentoAnalytics.trackEventWithDetails(this, ga_promocao, ga_estacionamento_desconto_cupom_fiscal_consultado_com_sucesso, promotionName, transactionTicket, qrCode, licensePlate, PromocaoWPSFormatter.formatarIdPromocao(promocao, cpfCnpj));

                // Default title, kept when the returned ticket has no notes or its last note
                // carries no error.
                dialogTitle = getString(R.string.mb_cupom_fiscal_lido_sucesso);
                if (updatedTicket.notes != null && !updatedTicket.notes.isEmpty()) {
                    // The last returned note is taken as the coupon just sent. With three notes,
                    // last is 2, and notes 0 and 1 are the earlier ones checked below.
                    int last = updatedTicket.notes.size() - 1;
                    ResultadoValidacao result = updatedTicket.notes.get(last);
                    if (!result.erro.isEmpty()) {
                        // cupom inválido
                        dialogTitle = getString(R.string.mb_cupom_fiscal_invalido);
                        // A non-empty erro rejects this coupon. Its text becomes previousError for
                        // showCouponDialog, and the last local note, appended before validation,
                        // is removed from ticket.notes.
                        previousError = result.erro;

                        // remove a entrada
                        ticket.notes.remove(ticket.notes.size() - 1);
                    } else {
                        // validar os cupons anteriores para definir qual erro informar
                        boolean found = false;
                        // Only the coupons before the last one are checked, and the first one with
                        // valida false stops the loop.
                        for (int i = 0; i < last; i++) {
                            ResultadoValidacao previousResult = updatedTicket.notes.get(i);
                            if (!previousResult.valida) {
                                String message = getString(R.string.mb_cupom_fiscal_anterior_invalido_sem_valor);

                                // The amount of the invalid coupon is shown only when it is
                                // positive, formatted by CurrencyFormatter; otherwise the wording
                                // without a value is used.
                                if (previousResult.valor > DEFAULT_VALUE)
                                    message = String.format(getString(R.string.mb_cupom_fiscal_anterior_invalido_com_valor), CurrencyFormatter.formatCurrency(previousResult.valor));

                                // With a tracking id configured, a non-empty server error message
                                // replaces that text. A metrics request is also sent, flagged as
                                // an error and carrying the message and the response body.
                                if (MBFrameworkEstacionamento.getInstance(this).getTrackingId() != null && !MBFrameworkEstacionamento.getInstance(this).getTrackingId().isEmpty()) {
                                    if (!request.error.getMensagem().equalsIgnoreCase("")) {
                                        message = request.error.getMensagem();
                                    }

                                    MetricsRequest metricsRequest = new MetricsRequest(this, request, "consulta_ticket", MBFrameworkEstacionamento.getInstance(this).getCodigoCliente(), "" + updatedTicket.ticketNumber);
                                    metricsRequest.hasError = true;
                                    metricsRequest.labelError = message;
                                    metricsRequest.responseBody2 = request.getResponseBody();
                                    metricsRequest.execute();
                                }

                                String title = getString(R.string.mb_cupom_fiscal_invalido);

                                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                                builder.setTitle(title);
                                builder.setMessage(message);
                                // This alert ends the handling. Because found is set, the method
                                // returns without replacing the ticket, without reopening the
                                // coupon dialog, and without sending the closing metrics below.
                                builder.setPositiveButton(getString(R.string.mb_ok), new OkClickListener(PromocaoEstacionamentoWPSActivity.this));

                                alertDialog = builder.create();
                                alertDialog.show();
                                found = true;
                                break;
                            }
                        }

                        if (found)
                            return; // não segue o fluxo abaixo
                    }
                }

                // transferindo as notas recuperadas
                updatedTicket.notes = ticket.notes;
                // The local notes list, not the server one, is moved onto the new ticket before it
                // replaces the old one. The coupon dialog then shows the server message and the
                // promotionReached state.
                ticket = updatedTicket;
                showCouponDialog();
            } else {
                // concluindo a validação do desconto, ja que é simples ou o desconto para cupons ja foi atingido
                if (updatedTicket.promotionReached) {
                    // passar o ticket atualizado para a activity anterior
                    int mb_fb_cat_desconto_estacionamento = R.string.mb_fb_cat_desconto_estacionamento;
                    // Simple path, also taken by coupon promotions whose target is not above zero.
                    // When the promotion is reached, the event is sent and the ticket is returned
                    // to the caller.
                    int mb_fb_item_tipo_desconto_simples = R.string.mb_fb_item_tipo_desconto_simples;
                    String id = String.valueOf(promocao.getIdPromocao());
                    String ticketParking = ticket.ticketNumber;
                    boolean cardsAdded = false;
                    Bundle bundle = new Bundle();
                    bundle.putString("categoria", getString(mb_fb_cat_desconto_estacionamento));
                    bundle.putString("item_tipo", getString(mb_fb_item_tipo_desconto_simples));
                    bundle.putString("promocao_id", id);

                    if (ticketParking != null)
                        bundle.putString("ticket", ticketParking);

                    MBFrameworkEstacionamento instance = MBFrameworkEstacionamento.getInstance(this);
                    // Records whether a masked card is stored for the active provider. Each check
                    // compares the same active value; when WPS, LINKC and NEPOS are all inactive,
                    // cardsAdded stays false.
                    if (instance.getEstacionamentoAtivado() == MBFrameworkEstacionamento.WPS) {
                        cardsAdded = !CardUtils.getWpsMaskedCard(this, instance.getCodigoCliente()).isEmpty();
                    }
                    if(instance.getEstacionamentoAtivado() == MBFrameworkEstacionamento.LINKC){
                        cardsAdded = !CardUtils.getLinkcMaskedCard(this, instance.getCodigoCliente()).isEmpty();
                    }
                    if (instance.getEstacionamentoAtivado() == MBFrameworkEstacionamento.NEPOS) {
                        cardsAdded = !CardUtils.getNeposMaskedCard(this, instance.getCodigoCliente(), instance.getMBGaragemNepos().getIdEstacionamento()).isEmpty();
                    }
                    // The aplicar_desconto event goes only to a registered Firebase listener, and
                    // the card flag is added to the bundle only in that case.
                    if (MBFrameworkEstacionamento.getInstance(this).getFirebaseListener() != null) {
                        bundle.putString("cartao_credito_gravado", cardsAdded ? getString(R.string.mb_fb_sim) : getString(R.string.mb_fb_nao));
                        MBFrameworkEstacionamento.getInstance(this).getFirebaseListener().realizouEvento("aplicar_desconto", bundle);
                    }

                    String ga_promocao = getString(R.string.mb_ga_promocao);
                    String ga_estacionamento_aplicar_desconto_simples = getString(R.string.mb_ga_aplicar_desconto_simples);
                    String promotionName = promocao.getTitulo(); // Nome da promoção
                    String transactionTicket = ticket.ticketNumber;
                    String qrCode = "";
                    String licensePlate = MBFrameworkEstacionamento.getInstance(this).getPlaca(); // Placa do automóvel do usuário
                    StringBuilder cpfCnpj = new StringBuilder();

                    EstacionamentoAnalytics.trackEventWithDetails(this, ga_promocao, ga_estacionamento_aplicar_desconto_simples, promotionName, transactionTicket, qrCode, licensePlate, PromocaoWPSFormatter.formatarIdPromocao(promocao, cpfCnpj));

                    // The updated ticket returns as the ticket extra with RESULT_OK and the
                    // activity finishes. The closing metrics below still run, because nothing
                    // returns here.
                    Intent data = new Intent();
                    data.putExtra("ticket", updatedTicket);
                    setResult(Activity.RESULT_OK, data);
                    finish();
                } else {
                    // a promoção não foi atingida, é necessário adicionar mais notas fiscais
                    int mb_fb_cat_desconto_estacionamento = R.string.mb_fb_cat_desconto_estacionamento;
                    int mb_fb_item_tipo_desconto_simples = R.string.mb_fb_item_tipo_desconto_simples;
                    String id = String.valueOf(promocao.getIdPromocao());
                    String ticketParking = ticket.ticketNumber;
                    EventBundleBuilder eventBundle = EventTracker.buildConsultItemConcludedEvent(mb_fb_cat_desconto_estacionamento, mb_fb_item_tipo_desconto_simples, this, ticketParking, id, false);
                    EventTracker.trackPaymentEvent(this, eventBundle);

                    String ga_promocao = getString(R.string.mb_ga_promocao);
                    String ga_estacionamento_erro_ao_consultar_desconto_simples = getString(R.string.mb_ga_erro_ao_consultar_desconto_simples);
                    // On this branch the analytics name field carries the alert text instead of
                    // the promotion title.
                    String promotionName = getString(R.string.mb_alerta_erro_ao_aplicar_desconto);
                    String transactionTicket = ticket.ticketNumber;
                    String qrCode = "";
                    String licensePlate = MBFrameworkEstacionamento.getInstance(this).getPlaca(); // Placa do automóvel do usuário
                    StringBuilder cpfCnpj = new StringBuilder();

                    EstacionamentoAnalytics.trackEventWithDetails(this, ga_promocao, ga_estacionamento_erro_ao_consultar_desconto_simples, promotionName, transactionTicket, qrCode, licensePlate, PromocaoWPSFormatter.formatarIdPromocao(promocao, cpfCnpj));

                    // When the promotion is not reached, a plain OK dialog tells the user to add
                    // more invoices, and the activity stays open.
                    String title = getString(R.string.mb_atencao);
                    String message = getString(R.string.mb_alerta_erro_ao_aplicar_desconto);

                    AlertDialog.Builder builder = new AlertDialog.Builder(this);
                    builder.setTitle(title);
                    builder.setMessage(message);
                    builder.setPositiveButton(getString(R.string.mb_ok), new OkClickListener(PromocaoEstacionamentoWPSActivity.this));

                    alertDialog = builder.create();
                    alertDialog.show();
                }
            }

            // Closing metrics for the consult, sent without the error flag when a tracking id is
            // configured, on every path that did not return early.
            if (MBFrameworkEstacionamento.getInstance(this).getTrackingId() != null && !MBFrameworkEstacionamento.getInstance(this).getTrackingId().isEmpty()) {
                // métricas da consulta às notas fiscais
                MetricsRequest metricsRequest = new MetricsRequest(this, request, "consulta_ticket", MBFrameworkEstacionamento.getInstance(this).getCodigoCliente(), updatedTicket.ticketNumber);
                metricsRequest.execute();
            }
        }
    }

    @Override
    public final void onFailure(ApiRequest request) {
        // Failure callback, ignored while the activity is finishing. The coupon appended before
        // validation stays in ticket.notes on this path.
        if (isFinishing())
            return;

        if (progressDialog.isShowing())
            progressDialog.dismiss();

        // Analytics are split by promotion kind: coupon promotions use the invoice item type and
        // the coupon error label, and other promotions use the simple ones. Both put the server
        // error message in the name field.
        if (promocao.isCupom()) {
            int mb_fb_cat_desconto_estacionamento = R.string.mb_fb_cat_desconto_estacionamento;
            int mb_fb_item_tipo_desconto_simples = R.string.mb_fb_item_tipo_desconto_nota_fiscal;
            String id = String.valueOf(promocao.getIdPromocao());
            String ticketParking = ticket.ticketNumber;
            EventBundleBuilder eventBundle = EventTracker.buildConsultItemConcludedEvent(mb_fb_cat_desconto_estacionamento, mb_fb_item_tipo_desconto_simples, this, ticketParking, id, false);
            EventTracker.trackPaymentEvent(this, eventBundle);

            String ga_promocao = getString(R.string.mb_ga_promocao);
            String ga_estacionamento_erro_ao_consultar_desconto_cupom_fiscal = getString(R.string.mb_ga_erro_ao_consultar_desconto_cupom_fiscal);
            String promotionName = request.error.getMensagem();
            String transactionTicket = ticket.ticketNumber;
            String qrCode = "";
            String licensePlate = MBFrameworkEstacionamento.getInstance(this).getPlaca(); // Placa do automóvel do usuário
            StringBuilder cpfCnpj = new StringBuilder();

            EstacionamentoAnalytics.trackEventWithDetails(this, ga_promocao, ga_estacionamento_erro_ao_consultar_desconto_cupom_fiscal, promotionName, transactionTicket, qrCode, licensePlate, PromocaoWPSFormatter.formatarIdPromocao(promocao, cpfCnpj));
        } else {
            int mb_fb_cat_desconto_estacionamento = R.string.mb_fb_cat_desconto_estacionamento;
            int mb_fb_item_tipo_desconto_simples = R.string.mb_fb_item_tipo_desconto_simples;
            String id = String.valueOf(promocao.getIdPromocao());
            String ticketParking = ticket.ticketNumber;
            EventBundleBuilder eventBundle = EventTracker.buildConsultItemConcludedEvent(mb_fb_cat_desconto_estacionamento, mb_fb_item_tipo_desconto_simples, this, ticketParking, id, false);
            EventTracker.trackPaymentEvent(this, eventBundle);

            String ga_promocao = getString(R.string.mb_ga_promocao);
            String ga_estacionamento_erro_ao_consultar_desconto_simples = getString(R.string.mb_ga_erro_ao_consultar_desconto_simples);
            String promotionName = request.error.getMensagem();
            String transactionTicket = ticket.ticketNumber;
            String qrCode = "";
            String licensePlate = MBFrameworkEstacionamento.getInstance(this).getPlaca(); // Placa do automóvel do usuário
            StringBuilder cpfCnpj = new StringBuilder();

            EstacionamentoAnalytics.trackEventWithDetails(this, ga_promocao, ga_estacionamento_erro_ao_consultar_desconto_simples, promotionName, transactionTicket, qrCode, licensePlate, PromocaoWPSFormatter.formatarIdPromocao(promocao, cpfCnpj));
        }

        String message = getString(R.string.mb_erro_conexao_inesperado);
        // The generic connection text is replaced by the server message only for error codes -422
        // and -1003.
        if (request.error.codigo == -422 || request.error.codigo == -1003) {
            message = request.error.getMensagem();
        }

        // With a tracking id configured, any non-empty server message wins over both texts, and
        // the metrics request is flagged as an error carrying that message and the response body.
        if (MBFrameworkEstacionamento.getInstance(this).getTrackingId() != null && !MBFrameworkEstacionamento.getInstance(this).getTrackingId().isEmpty()) {
            if (!request.error.getMensagem().equalsIgnoreCase("")) {
                message = request.error.getMensagem();
            }

            MetricsRequest metricsRequest = new MetricsRequest(this, request, "consulta_ticket", MBFrameworkEstacionamento.getInstance(this).getCodigoCliente(), "" + ticket.ticketNumber);
            metricsRequest.hasError = true;
            metricsRequest.labelError = message;
            metricsRequest.responseBody2 = request.getResponseBody();
            metricsRequest.execute();
        }

        // The untitled dialog lets the user stop sending invoices through
        // PromocaoResetClickListener or retry through PromocaoDialogClickListener. It is stored in
        // alertDialog, so showCouponDialog can dismiss it later.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("");
        builder.setMessage(message);
        builder.setNegativeButton(getString(R.string.mb_cancelar_envio_de_notas), new PromocaoResetClickListener(this));
        builder.setPositiveButton(getString(R.string.mb_tentar_novamente), new PromocaoDialogClickListener(this));

        alertDialog = builder.create();
        alertDialog.show();
    }
}
