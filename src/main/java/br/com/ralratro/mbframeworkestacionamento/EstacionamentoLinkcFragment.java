/*
 * Runs the LinkC parking screen, where the user types or scans a ticket number to look it up.
 * consultarTicket validates the field, shows a cancelable progress dialog and starts a
 * PermanenciaRequest with this fragment as callback. onSuccess or onFailure then closes the
 * dialog, logs analytics and sends metrics; success opens the payment activity and failure shows a
 * warning. The progressDialog and consultaRequest fields are shared with ConsultaCancelListener
 * and onDestroy, which dismiss and cancel them. Scanned barcodes feed the same lookup after a
 * format check.
 */
package br.com.ralratro.mbframeworkestacionamento;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.text.InputFilter;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.content.res.AppCompatResources;

import br.com.ralratro.mbframeworkestacionamento.barcode.BarcodeResult;
import br.com.ralratro.mbframeworkestacionamento.conexao.ApiRequest;
import br.com.ralratro.mbframeworkestacionamento.conexao.MetricsRequest;
import br.com.ralratro.mbframeworkestacionamento.conexao.PermanenciaRequest;
import br.com.ralratro.mbframeworkestacionamento.conexao.RequestCallback;
import br.com.ralratro.mbframeworkestacionamento.modelo.EstacionamentoPreferences;
import br.com.ralratro.mbframeworkestacionamento.modelo.ParkingPermanence;
import br.com.ralratro.mbframeworkestacionamento.util.CardUtils;
import br.com.ralratro.mbframeworkestacionamento.util.EstacionamentoAnalytics;
import br.com.ralratro.mbframeworkestacionamento.util.EventBundleBuilder;
import br.com.ralratro.mbframeworkestacionamento.util.EventTracker;

public class EstacionamentoLinkcFragment extends BaseEstacionamentoFragment implements RequestCallback {
    /**
     * Bound in configurarListeners and capped at 13 characters there. consultarTicket and both
     * callbacks read it, so configurarListeners must have run first.
     */
    public EditText campoNumeroTicket;
    /**
     * A new dialog is created for each lookup. It is null until the first lookup, which is why
     * onDestroy checks it; the callbacks are only reached after consultarTicket has set it.
     */
    public ProgressDialog progressDialog;
    /**
     * Holds the lookup in flight. onDestroy clears it, and the callbacks then skip their metrics
     * requests.
     */
    public PermanenciaRequest consultaRequest;

    // BaseEstacionamentoFragment Implementation Methods

    @Override
    public final void carregarLista() {
        TextView labelNomeGaragem = requireView().findViewById(R.id.nome_garagem);

        // Defaults to empty, so having no saved garage hides the label below.
        String mNomeGaragem = "";
        if (EstacionamentoPreferences.loadGaragemLinkc(requireContext()) != null) {
            mNomeGaragem = EstacionamentoPreferences.loadGaragemLinkc(requireContext()).getNomeGaragem();
        }

        SharedPreferences sharedPreferences = requireContext().getSharedPreferences("MBFrameworkEstacionamento", Context.MODE_PRIVATE);
        // The label shows only when the "exibicao_nome_garagem" preference is true and a name
        // exists. For example, the flag set to true with no saved garage gives an empty name, so
        // the label is GONE.
        if (sharedPreferences.getBoolean("exibicao_nome_garagem",  false) && !mNomeGaragem.isEmpty()) {
            labelNomeGaragem.setVisibility(View.VISIBLE);
            labelNomeGaragem.setText(mNomeGaragem);
        } else {
            labelNomeGaragem.setVisibility(View.GONE);
        }
    }

    @Override
    public final void inicializarViews() {
        ImageView poweredByView = requireView().findViewById(R.id.poweredbyView);

        // If the host asks to hide the branding, the view is removed; otherwise the LinkC drawable
        // is loaded through AppCompatResources.
        if (MBFrameworkEstacionamento.getInstance(requireContext()).deveEsconderPoweredBy()) {
            poweredByView.setVisibility(View.GONE);
        } else {
            poweredByView.setImageDrawable(AppCompatResources.getDrawable(requireContext(), R.drawable.mb_ico_estacionamento_powered_linkc));
        }
    }

    @Override
    public final void configurarListeners() {
        this.campoNumeroTicket = (EditText) this.requireView().findViewById(R.id.estacionamento_numero_ticket);
        // 13 is the longest accepted ticket, matching the upper bound that onBarcodeLido checks.
        this.campoNumeroTicket.setFilters(new InputFilter[] { new InputFilter.LengthFilter(13) });

        this.requireView().findViewById(R.id.estacionamento_scanner_ticket).setOnClickListener(EstacionamentoLinkcFragment.this::abrirScanner);

        Button botaoConsultarTicket = this.requireView().findViewById(R.id.estacionamento_consultar_ticket);
        botaoConsultarTicket.setOnClickListener(v -> {
            InputMethodManager inputManager = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            inputManager.hideSoftInputFromWindow(v.getWindowToken(), 0);
            EstacionamentoLinkcFragment.this.consultarTicket();
        });
    }

    @Override
    public final void abrirComprovantes() {
        Intent intent = new Intent(requireContext(), ExtratoLinkcActivity.class);
        // CLEAR_TOP together with SINGLE_TOP brings an existing receipts screen forward instead of
        // stacking a second copy.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivity(intent);
    }

    @Override
    public final void atualizarTotais() { }

    @Override
    public final String getNumeroCartao() {
        // Masks the card saved for the current client code, as returned by getCodigoCliente.
        return CardUtils.getLinkcMaskedCard(requireContext(), MBFrameworkEstacionamento.getInstance(requireContext()).getCodigoCliente());
    }

    // BaseEstacionamentoFragment Implementation Methods

    // Private Methods

    private void abrirScanner(View view) {
        InputMethodManager inputManager = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        inputManager.hideSoftInputFromWindow(view.getWindowToken(), 0);

        EventBundleBuilder builderTicket = new EventBundleBuilder(R.string.mb_fb_cat_estacionamento, requireContext(),  "escanear_item")
                .withItemType(R.string.mb_fb_item_tipo_ticket);
        EventTracker.trackPaymentEvent(requireContext(), builderTicket);

        EstacionamentoAnalytics.trackSimpleEvent(requireContext(), getString(R.string.mb_ga_estacionamento), getString(R.string.mb_ga_escanear_codigo_barras), null);

        this.abrirScanner(161);
    }

    public final void consultarTicket() {
        // Input shorter than 8 characters is rejected before any dialog or request is created.
        // Combined with the 13-character filter, accepted input is 8 to 13 characters: "1234567"
        // warns, "12345678" queries.
        if (this.campoNumeroTicket.getText().toString().length()<8){
            mostrarAviso(getString(R.string.numero_ticket_incorreto_linkc));
        }else{
            this.progressDialog = new ProgressDialog(requireContext(), R.style.MBAlertDialog);
            this.progressDialog.setMessage(this.getString(R.string.mb_consultando));
            this.progressDialog.setIndeterminate(true);
            // Cancelable, so backing out fires ConsultaCancelListener, which dismisses the dialog
            // and cancels the request.
            this.progressDialog.setCancelable(true);
            this.progressDialog.setOnCancelListener(new ConsultaCancelListener(this));
            this.progressDialog.show();

            EventTracker.trackPaymentEvent(requireContext(), EventTracker.buildConsultItemEvent(requireContext(), this.campoNumeroTicket.getText().toString(), null, R.string.mb_fb_cat_estacionamento));
            EstacionamentoAnalytics.trackEventWithDetails(requireContext(), getString(R.string.mb_ga_estacionamento), getString(R.string.mb_ga_consultar_ticket), null, this.campoNumeroTicket.getText().toString(), null, null, null);

            // Kept in consultaRequest so the cancel listener and onDestroy can reach it. Results
            // arrive in onSuccess or onFailure because this fragment is passed as the callback.
            this.consultaRequest = new PermanenciaRequest(requireActivity().getApplication(), this, this.campoNumeroTicket.getText().toString());
            this.consultaRequest.execute();
        }
    }

    // Private Methods

    // Request Callback Methods

    @Override
    public final void onSuccess(ApiRequest request) {
        // Responses that arrive after the activity has started finishing are dropped without
        // touching the dialog, analytics or navigation.
        if (requireActivity().isFinishing()) {
            return;
        }

        if (this.progressDialog.isShowing()) {
            this.progressDialog.dismiss();
        }

        // Cast without a type check, so a success from any request type other than one producing
        // ParkingPermanence would throw here.
        ParkingPermanence permanence = (ParkingPermanence)request.result;

        EventTracker.trackPaymentEvent(requireContext(), EventTracker.buildConsultItemResultEvent(requireContext(), R.string.mb_fb_cat_estacionamento, true,  permanence.ticket));
        EstacionamentoAnalytics.trackEventWithDetails(requireContext(), getString(R.string.mb_ga_estacionamento), getString(R.string.mb_ga_sucesso_ao_consultar_ticket), null, String.valueOf(permanence.ticket), null, null, null);

        // Metrics are sent only while the request is still held and the host has a non-empty
        // tracking id.
        if (this.consultaRequest != null && MBFrameworkEstacionamento.getInstance(requireContext()).getTrackingId() != null && !MBFrameworkEstacionamento.getInstance(requireContext()).getTrackingId().isEmpty()) {
            MetricsRequest metricsRequest = new MetricsRequest(requireContext(), request, "consulta_ticket", MBFrameworkEstacionamento.getInstance(requireContext()).getCodigoCliente(), permanence.ticket);
            metricsRequest.execute();
        }

        Intent intent = new Intent(requireContext(), PagarTicketLinkcActivity.class);
        intent.putExtra("ticketLinkc", permanence);

        // Launched through the base class launcher. The field is then cleared, so coming back
        // shows an empty input.
        launcher.launch(intent);
        this.campoNumeroTicket.setText("");
    }

    @Override
    public final void onFailure(ApiRequest apiRequest) {
        if (requireActivity().isFinishing()) {
            return;
        }

        if (this.progressDialog.isShowing()) {
            this.progressDialog.dismiss();
        }

        // Only PermanenciaRequest failures are handled; the dialog is still closed for any request
        // type.
        if (apiRequest instanceof PermanenciaRequest) {
            String messageToShow = getString(R.string.mb_erro_conexao_consultar_ticket);
            String eventLabel = getString(R.string.mb_ga_erro_ao_consultar_ticket);
            String ticketNumber = this.campoNumeroTicket.getText().toString();

            // An empty server message keeps the generic connection error. Otherwise -404 maps to
            // ticket-not-found, -401 maps to the generic error, and any other code shows the
            // server text as is. For example, code -500 with message "X" shows "X".
            if (!apiRequest.error.getMensagem().equalsIgnoreCase("")) {
                if (apiRequest.error.codigo == -404) {
                    messageToShow = getString(R.string.mb_erro_conexao_ticket_nao_encontrado);
                } else if (apiRequest.error.codigo == -401) {
                    messageToShow = getString(R.string.mb_erro_conexao_consultar_ticket);
                } else {
                    messageToShow = apiRequest.error.getMensagem();
                }
            }

            // The event carries the raw field text and the message actually shown to the user.
            EventBundleBuilder bundleBuilder = EventTracker.buildConsultItemResultEvent(requireContext(), R.string.mb_fb_cat_estacionamento, false, ticketNumber).withMessage(messageToShow);
            bundleBuilder.params.putString("usou_placa", null);
            EventTracker.trackPaymentEvent(requireContext(), bundleBuilder);
            EstacionamentoAnalytics.trackEventWithDetails(requireContext(), getString(R.string.mb_ga_estacionamento), eventLabel, apiRequest.error.getMensagem(), String.valueOf(ticketNumber), null, null, null);

            // When a LinkC listener is set, it receives the raw server message rather than the
            // mapped one.
            if(MBFrameworkEstacionamento.getInstance(requireContext()).getLinkcListener() != null){
                MBFrameworkEstacionamento.getInstance(requireContext()).getLinkcListener().erroAoRealizarConsultaLinkcDoTicket(ticketNumber, apiRequest.error.getMensagem());
            }

            // Unlike onSuccess, no tracking id is required here. The error flag and the shown
            // message travel with the metrics.
            if (this.consultaRequest != null) {
                MetricsRequest request = new MetricsRequest(requireContext(), apiRequest, "consulta_ticket", MBFrameworkEstacionamento.getInstance(requireContext()).getCodigoCliente(), String.valueOf(ticketNumber));
                request.hasError = true;
                request.labelError = messageToShow;

                request.execute();
            }

            mostrarAviso(messageToShow);
        }
    }

    @Override
    public final void onBarcodeLido(BarcodeResult result) {
        String codigoBarras = result.valor;

        if (codigoBarras != null && !codigoBarras.isEmpty()) {
            // Valida o formato do código
            if (codigoBarras.length() >= 8 && codigoBarras.length() <= 13 && codigoBarras.matches("\\d+")) {
                this.campoNumeroTicket.setText(codigoBarras);
                EstacionamentoLinkcFragment.this.consultarTicket();
            } else {
                mostrarAviso(getString(R.string.mb_erro_ao_escanear_ticket));
            }
        }
    }

    // BaseEstacionamentoFragment Override Methods

    @Override
    public final void apagarCartao() {
        CardUtils.clearLinkcCard(requireContext(), MBFrameworkEstacionamento.getInstance(requireContext()).getCodigoCliente());
        // Invalidating the options menu makes the activity rebuild it after the card is removed.
        requireActivity().supportInvalidateOptionsMenu();
        mostrarAviso(getString(R.string.mb_dados_cartao_apagados_sucesso));

        EventTracker.trackPaymentEvent(requireContext(), EventTracker.buildDeleteItemEvent(requireContext(), R.string.mb_fb_cat_estacionamento, R.string.mb_fb_item_tipo_cartao_de_credito));
        EstacionamentoAnalytics.trackSimpleEvent(requireContext(), getString(R.string.mb_ga_estacionamento), getString(R.string.mb_ga_cartao_credito_estacionamento_apagado), null);
    }

    // BaseEstacionamentoFragment Override Methods

    // Fragment Override Methods

    @Override
    public final void onDestroy() {
        // The dialog exists only if a lookup ran, hence the null check.
        if (this.progressDialog != null && this.progressDialog.isShowing()) {
            this.progressDialog.dismiss();
        }

        if (this.consultaRequest != null) {
            // Cancelling the request and setting it to null here makes any later callback skip its
            // metrics request.
            this.consultaRequest.cancel();
            this.consultaRequest = null;
        }

        super.onDestroy();
    }

    @Override
    public final void onResume() {
        super.onResume();

        // Logged on every resume, so coming back from another screen counts as a new view.
        EstacionamentoAnalytics.trackScreenView(requireContext(),getString(R.string.mb_ga_estacionamento), null, null);
        EventTracker.trackScreen(requireContext(), getString(R.string.mb_fb_sw_estacionamento));
    }

    // Fragment Override Methods
}
