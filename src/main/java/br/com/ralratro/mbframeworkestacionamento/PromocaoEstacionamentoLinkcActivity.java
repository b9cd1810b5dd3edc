/*
 * Collects fiscal receipt QR codes against a parking ticket and validates them to unlock a
 * discount. loadPromotionData reads the promotion and ticket from the launching intent and fills
 * the screen. handleTicketCode then either reopens the result dialog, starts the scanner, or
 * submits a typed code. Each submitted code is appended to ticket.notes and the whole list is sent
 * by validateTicket. onSuccess or onFailure then inspects the reply and shows the next dialog. The
 * activity's state lives in shared fields: ticket, title, message, alertDialog and progressDialog.
 */
package br.com.ralratro.mbframeworkestacionamento;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import br.com.ralratro.mbframeworkestacionamento.barcode.BarcodeResult;
import br.com.ralratro.mbframeworkestacionamento.conexao.ApiRequest;
import br.com.ralratro.mbframeworkestacionamento.conexao.MetricsRequest;
import br.com.ralratro.mbframeworkestacionamento.conexao.PermanenciaRequest;
import br.com.ralratro.mbframeworkestacionamento.conexao.RequestCallback;
import br.com.ralratro.mbframeworkestacionamento.modelo.ParkingPermanence;
import br.com.ralratro.mbframeworkestacionamento.modelo.PromocaoEstacionamentoLinkc;
import br.com.ralratro.mbframeworkestacionamento.modelo.QrCodeResult;
import br.com.ralratro.mbframeworkestacionamento.util.EstacionamentoAnalytics;
import br.com.ralratro.mbframeworkestacionamento.util.EventBundleBuilder;
import br.com.ralratro.mbframeworkestacionamento.util.EventTracker;

import java.util.ArrayList;

public class PromocaoEstacionamentoLinkcActivity extends PromocaoEstacionamentoActivity
        implements RequestCallback {
    public static final int DEFAULT_VALUE = 0;
    public PromocaoEstacionamentoLinkc promotion;
    /**
     * Holds the notes added so far. onSuccess swaps in the server's copy only when it goes on to
     * show the result dialog.
     */
    public ParkingPermanence ticket;
    /**
     * Replaced by a new request on each validateTicket call.
     */
    public PermanenciaRequest validationTask;

    public AlertDialog alertDialog;
    /**
     * title and message are written by onSuccess and read by showResultDialog.
     */
    public String message;
    public String title;

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public final void onDestroy() {
        super.onDestroy();
    }

    @Override
    public final String sendInvoice() {
        // Returns whatever the registered listener produces for this ticket, garage and promotion,
        // or null when no listener is registered.
        if (MBFrameworkEstacionamento.getInstance(this).getLinkcListener() != null) {
            return MBFrameworkEstacionamento.getInstance(this).getLinkcListener()
                    .envioNotaFiscal(this, ticket.ticket,
                            MBFrameworkEstacionamento.getInstance(this)
                                    .getMBGaragemLinkc().getNomeGaragem(),
                            ticket.promotion.getIdPromocao());
        } else {
            return null;
        }
    }

    @Override
    public final void loadPromotionData() {
        Intent intent = getIntent();
        if (intent != null) {
            promotion = intent.getParcelableExtra("promocaoEstacionamentoLinkc");
            ticket = intent.getParcelableExtra("ticketLinkc");
            // The promotion is linked onto the ticket so that sendInvoice can read the promotion
            // id through ticket.promotion.
            if (ticket != null) {
                ticket.promotion = promotion;
            }

            // Without a promotion the screen stays in its layout defaults. The description and
            // rules views are shown only when their text is non-empty.
            if (promotion != null) {
                findViewById(R.id.promocao_estacionamento_wrapper_img).setVisibility(View.GONE);

                TextView titulo = (TextView) findViewById(R.id.promocao_estacionamento_titulo);
                titulo.setText(promotion.getTitulo());

                if (!TextUtils.isEmpty(promotion.getDescricao())) {
                    TextView detalhes = (TextView) findViewById(R.id.promocao_estacionamento_detalhes);
                    detalhes.setText(promotion.getDescricao());
                    detalhes.setVisibility(View.VISIBLE);
                }

                Button btnEnviarCupons = (Button) findViewById(R.id.promocao_estacionamento_bt_enviar_cupons);
                btnEnviarCupons.setOnClickListener(new PromocaoLinkcShareClickListener(this));
                btnEnviarCupons.setVisibility(View.VISIBLE);

                if (!TextUtils.isEmpty(promotion.getRegulamento())) {
                    View wrapperRegulamento = findViewById(R.id.promocao_estacionamento_wrapper_regulamento);
                    Button btnRegulamento = (Button) findViewById(R.id.promocao_estacionamento_bt_regulamento);
                    btnRegulamento.setOnClickListener(new ViewRegulamentoClickListener(this));
                    btnRegulamento.setVisibility(View.VISIBLE);
                    wrapperRegulamento.setVisibility(View.VISIBLE);
                }
            }
        }
    }

    @Override
    public final void handleTicketCode(String barCode) {
        // Clears any progress dialog left from startLoading or an earlier validation before
        // another dialog or screen appears.
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }

        // Input is handled in three cases. Null redisplays the result dialog, but only once at
        // least one note exists. An empty string opens the scanner. Any other text is submitted
        // directly. ticket must be non-null in every case.
        if (barCode == null) {
            if (ticket.notes != null && !ticket.notes.isEmpty()) {
                showResultDialog();
            }
        } else if (barCode.isEmpty()) {
            Intent intent = new Intent(this, BarcodeActivity.class);
            intent.putExtra("AutoFocus", true);
            intent.putExtra("UseFlash", false);
            intent.putExtra("BarcodeFormat", 256);
            intent.putExtra("BarcodeMessage", getString(R.string.mb_aponte_camera_qr_code_cupom_fiscal));
            // Request code 1 is the one onActivityResult checks for.
            startActivityForResult(intent, 1);
        } else {
            submitTicket(barCode);
        }
    }

    public final void submitTicket(String barCode) {
        QrCodeResult qrCodeResult = new QrCodeResult();
        qrCodeResult.qrCode = barCode;
        // The list is created lazily. Each call appends, so the request carries every code so far;
        // for example, a second scan sends a list of two notes.
        if (ticket.notes == null) {
            ticket.notes = new ArrayList<>();
        }
        ticket.notes.add(qrCodeResult);

        String idPromocao = String.valueOf(promotion.getIdPromocao());
        String ticketNumber = ticket.ticket;
        EventBundleBuilder eventBuilder = new EventBundleBuilder(R.string.mb_fb_cat_desconto_estacionamento,
                this, "consultar_item_iniciado").withItemType(R.string.mb_fb_item_tipo_desconto_nota_fiscal)
                .withPromotionId(idPromocao);
        // The ticket number is attached to the event only when it is non-null.
        EventTracker.trackPaymentEvent(this, ticketNumber != null ? eventBuilder.withTicket(ticketNumber) : eventBuilder);
        EstacionamentoAnalytics.trackEventWithDetails(this, getString(R.string.mb_ga_promocao),
                getString(R.string.mb_ga_consultar_desconto_cupom_fiscal), promotion.getTitulo(),
                ticket.ticket, "", MBFrameworkEstacionamento.getInstance(this).getPlaca(), "" + promotion.getIdPromocao());

        validateTicket();
    }

    @Override
    public final void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // On cancel or missing data, the user returns to the result dialog if there are notes;
        // otherwise nothing new is shown.
        if (requestCode == 1) {
            if (resultCode == Activity.RESULT_OK && data != null) {
                BarcodeResult barcodeResult = data.getParcelableExtra("Barcode");
                // Remove o BOM que pode vir no conteúdo lido.
                submitTicket(barcodeResult.valor.replace("\ufeff", ""));
            } else {
                if (ticket.notes != null && !ticket.notes.isEmpty()) {
                    showResultDialog();
                }
            }
        }
    }

    @Override
    public final void onBackPressed() {
        // Marks the result as canceled so the calling screen does not treat leaving as success.
        setResult(Activity.RESULT_CANCELED);
        super.onBackPressed();
    }

    public final void validateTicket() {
        // Unlike the one from startLoading, this dialog can be cancelled, and the cancel listener
        // receives this activity.
        progressDialog = new ProgressDialog(this, R.style.MBAlertDialog);
        progressDialog.setMessage(getString(R.string.mb_aguarde_validando_cupom_fiscal));
        progressDialog.setIndeterminate(true);
        progressDialog.setCancelable(true);
        progressDialog.setOnCancelListener(new PromocaoCancelListener(this));
        progressDialog.show();

        // Sends the ticket number, the promotion id and the full notes list, including the note
        // just appended.
        validationTask = new PermanenciaRequest(this, this,
                ticket.ticket, ticket.getPromotionId(), ticket.notes);
        validationTask.execute();
    }

    public final void showResultDialog() {
        // Dismisses the previous dialog so that only one dialog stays on screen.
        if (alertDialog != null) {
            alertDialog.dismiss();
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(title);

        if (message != null && !message.isEmpty()) {
            builder.setMessage(message);
        }

        // The dialog cannot be dismissed without choosing a button. The conclude button is added
        // only while the ticket's promotion is active.
        builder.setCancelable(false);

        builder.setNeutralButton(getString(R.string.mb_adicionar_novo_cupom_fiscal), new EnviarCupomFiscalDialogListener(this));

        if (ticket.promotionActive) {
            builder.setPositiveButton(getString(R.string.mb_concluir_ativar_desconto),
                    new AplicarDescontoDialogListener(this));
        }

        builder.setNegativeButton(getString(R.string.mb_cancelar), new CancelarDescontoDialogListener(this));

        alertDialog = builder.create();
        alertDialog.show();
    }

    @Override
    public final void onFailure(ApiRequest task) {
        // A reply can arrive after the activity starts finishing, and building dialogs then would
        // fail, so the reply is ignored.
        if (isFinishing()) {
            return;
        }

        // Relies on progressDialog having been set by validateTicket before the request started.
        if (progressDialog.isShowing()) {
            progressDialog.dismiss();
        }

        EventTracker.trackPaymentEvent(this, EventTracker.buildConsultItemConcludedEvent(
                R.string.mb_fb_cat_desconto_estacionamento, R.string.mb_fb_item_tipo_desconto_simples,
                this, ticket.ticket, String.valueOf(promotion.getIdPromocao()), false));
        EstacionamentoAnalytics.trackEventWithDetails(this, getString(R.string.mb_ga_promocao),
                getString(R.string.mb_ga_erro_ao_consultar_desconto_simples),
                task.error.getMensagem(), ticket.ticket, "",
                MBFrameworkEstacionamento.getInstance(this).getPlaca(), "" + promotion.getIdPromocao());

        // The error text is chosen in steps. It starts as a generic connection message. The
        // server's message replaces it for codes -422 and -1003. It is also used whenever a
        // tracking id is set and the message is non-empty. For example, code -500 with message "X"
        // and tracking configured shows "X".
        String mensagem = getString(R.string.mb_erro_conexao_inesperado);
        if (task.error.codigo == -422 || task.error.codigo == -1003) {
            mensagem = task.error.getMensagem();
        }

        if (MBFrameworkEstacionamento.getInstance(this).getTrackingId() != null
                && !MBFrameworkEstacionamento.getInstance(this).getTrackingId().isEmpty()) {

            if (!task.error.getMensagem().equalsIgnoreCase("")) {
                // Obter o erro corrente, caso seja diferente de "".
                mensagem = task.error.getMensagem();
            }

            // Error metrics are sent only when a tracking id is configured. They carry the chosen
            // message and the raw response body.
            MetricsRequest metricsRequest = new MetricsRequest(this, task, "consulta_ticket",
                    MBFrameworkEstacionamento.getInstance(this).getCodigoCliente(), "" + ticket.ticket);
            metricsRequest.hasError = true;
            metricsRequest.labelError = mensagem;
            metricsRequest.responseBody2 = task.getResponseBody();
            metricsRequest.execute();
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("");
        builder.setMessage(mensagem);
        builder.setNegativeButton(getString(R.string.mb_cancelar_envio_de_notas), new DismissDialogListener(this));
        builder.setPositiveButton(getString(R.string.mb_tentar_novamente), new PromocaoDismissListener(this));

        alertDialog = builder.create();
        alertDialog.show();
    }

    @Override
    public final void onSuccess(ApiRequest task) {
        if (isFinishing()) {
            return;
        }

        if (progressDialog.isShowing()) {
            progressDialog.dismiss();
        }

        // The server's ticket does not carry the promotion, so it is reattached for later reads of
        // ticket.promotion.
        ParkingPermanence ticketAux = ((ParkingPermanence) task.result);
        ticketAux.promotion = this.promotion;

        EventTracker.trackPaymentEvent(this, EventTracker.buildConsultItemConcludedEvent(
                R.string.mb_fb_cat_desconto_estacionamento, R.string.mb_fb_item_tipo_nota_fiscal,
                this, ticket.ticket, String.valueOf(promotion.getIdPromocao()), true));
        EstacionamentoAnalytics.trackEventWithDetails(this, getString(R.string.mb_ga_promocao),
                getString(R.string.mb_ga_desconto_cupom_fiscal_consultado_com_sucesso),
                promotion.getTitulo(), ticket.ticket, "",
                MBFrameworkEstacionamento.getInstance(this).getPlaca(), "" + promotion.getIdPromocao());

        // The title defaults to success and is overwritten below only when the last note is
        // invalid.
        this.title = getString(R.string.mb_cupom_fiscal_lido_sucesso);
        // When the last note is null or valid, earlier notes are scanned. An invalid one, as in
        // [invalid, valid], triggers an error dialog and an early return. When the last note is
        // invalid, as in [valid, invalid], the title becomes invalid, the message becomes that
        // note's error, and the note is dropped, leaving [valid].
        if (ticketAux.notes != null && !ticketAux.notes.isEmpty()) {
            if (ticketAux.notes.get(ticketAux.notes.size() - 1) == null
                    || ticketAux.notes.get(ticketAux.notes.size() - 1).valida) {

                for (QrCodeResult note : ticketAux.notes) {
                    if (note != null && !note.valida) {
                        String mensagem = getString(R.string.mb_cupom_fiscal_anterior_invalido_sem_valor);

                        // With tracking configured, a non-empty server message replaces the
                        // default "previous note invalid" text.
                        if (MBFrameworkEstacionamento.getInstance(this).getTrackingId() != null
                                && !MBFrameworkEstacionamento.getInstance(this).getTrackingId().isEmpty()) {

                            if (!task.error.getMensagem().equalsIgnoreCase("")) {
                                // Obter o erro corrente, caso seja diferente de "".
                                mensagem = task.error.getMensagem();
                            }

                            MetricsRequest metricsRequest = new MetricsRequest(this, task, "consulta_ticket",
                                    MBFrameworkEstacionamento.getInstance(this).getCodigoCliente(),
                                    "" + ticketAux.ticket);
                            metricsRequest.hasError = true;
                            metricsRequest.labelError = mensagem;
                            metricsRequest.responseBody2 = task.getResponseBody();
                            metricsRequest.execute();
                        }

                        String titulo = getString(R.string.mb_cupom_fiscal_invalido);

                        AlertDialog.Builder builder = new AlertDialog.Builder(this);
                        builder.setTitle(titulo);
                        builder.setMessage(mensagem);
                        builder.setPositiveButton(getString(R.string.mb_ok), new PromocaoDismissListener2(this));

                        alertDialog = builder.create();
                        alertDialog.show();
                        // Returning here leaves this.ticket as the local copy, which still holds
                        // the newly appended note.
                        return;
                    }
                }
            } else {
                this.title = getString(R.string.mb_cupom_fiscal_invalido);
                this.message = (ticketAux.notes.get(ticketAux.notes.size() - 1) == null
                        || ticketAux.notes.get(ticketAux.notes.size() - 1).valida) ?
                        "" : ticketAux.notes.get(ticketAux.notes.size() - 1).erro;
                // Dropping the rejected note means that, once the server's copy replaces
                // this.ticket below, the next validation resends only the remaining notes.
                ticketAux.notes.remove(ticketAux.notes.size() - 1);
            }

        } else if (!ticketAux.promotionActive) {
            // No notes came back and the promotion is not active, so the discount cannot be
            // applied. An error dialog is shown, metrics are sent, and the method returns without
            // replacing this.ticket.
            EventTracker.trackPaymentEvent(this, EventTracker.buildConsultItemConcludedEvent(
                    R.string.mb_fb_cat_desconto_estacionamento, R.string.mb_fb_item_tipo_desconto_nota_fiscal,
                    this, ticket.ticket, String.valueOf(promotion.getIdPromocao()), false));
            EstacionamentoAnalytics.trackEventWithDetails(this, getString(R.string.mb_ga_promocao),
                    getString(R.string.mb_ga_erro_ao_consultar_desconto_cupom_fiscal),
                    getString(R.string.mb_alerta_erro_ao_aplicar_desconto), ticket.ticket,
                    "", MBFrameworkEstacionamento.getInstance(this).getPlaca(), "" + promotion.getIdPromocao());

            String titulo = getString(R.string.mb_atencao);
            String mensagem = getString(R.string.mb_alerta_erro_ao_aplicar_desconto);

            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(titulo);
            builder.setMessage(mensagem);
            builder.setPositiveButton(getString(R.string.mb_ok), new PromocaoDismissListener2(this));

            alertDialog = builder.create();
            alertDialog.show();

            if (MBFrameworkEstacionamento.getInstance(this).getTrackingId() != null
                    && !MBFrameworkEstacionamento.getInstance(this).getTrackingId().isEmpty()) {

                new MetricsRequest(this, task, "consulta_ticket",
                        MBFrameworkEstacionamento.getInstance(this).getCodigoCliente(),
                        ticketAux.ticket).execute();
            }

            return;
        }

        // The server's copy replaces the ticket so that showResultDialog reads its promotionActive
        // flag and trimmed notes.
        this.ticket = ticketAux;
        showResultDialog();

        // Success metrics are sent only when a tracking id is configured, with no error flag or
        // label set.
        if (MBFrameworkEstacionamento.getInstance(this).getTrackingId() != null
                && !MBFrameworkEstacionamento.getInstance(this).getTrackingId().isEmpty()) {

            new MetricsRequest(this, task, "consulta_ticket",
                    MBFrameworkEstacionamento.getInstance(this).getCodigoCliente(),
                    ticketAux.ticket).execute();
        }
    }
}
