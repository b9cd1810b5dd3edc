/*
 * Lets the user type or scan a parking ticket number, queries that ticket and either opens the
 * payment screen or shows an error. `configurarListeners` binds `campoNumeroTicket` and the
 * buttons. `consultarTicket`, the barcode handler and both callbacks all read that field, so they
 * depend on `configurarListeners` having run first. `consultarTicket` shows `progressDialog`,
 * keeps the request in `consultaTask` and passes this fragment as its `RequestCallback`. The
 * outcome then arrives in `onSuccess` or `onFailure`, which close the dialog, log analytics and
 * metrics, and then navigate or warn. `onDestroy` cancels any pending request and dismisses the
 * dialog.
 */
package br.com.ralratro.mbframeworkestacionamento;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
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
import br.com.ralratro.mbframeworkestacionamento.conexao.EstadiaRequest;
import br.com.ralratro.mbframeworkestacionamento.conexao.MetricsRequest;
import br.com.ralratro.mbframeworkestacionamento.conexao.RequestCallback;
import br.com.ralratro.mbframeworkestacionamento.modelo.EstacionamentoPreferences;
import br.com.ralratro.mbframeworkestacionamento.modelo.ParkingSession;
import br.com.ralratro.mbframeworkestacionamento.util.CardUtils;
import br.com.ralratro.mbframeworkestacionamento.util.EstacionamentoAnalytics;
import br.com.ralratro.mbframeworkestacionamento.util.EventBundleBuilder;
import br.com.ralratro.mbframeworkestacionamento.util.EventTracker;

import java.util.Iterator;

public class ConsultaTicketFragment extends BaseEstacionamentoFragment implements RequestCallback {
    /**
     * Assigned in `configurarListeners`; until then it is null and any query or scan handling
     * would fail on it.
     */
    public EditText campoNumeroTicket;
    /**
     * A new dialog is made for each query; `onSuccess`, `onFailure` and `onDestroy` dismiss
     * whichever one is current.
     */
    public ProgressDialog progressDialog;
    /**
     * Holds the latest query. Both callbacks send metrics only while it is non-null, and
     * `onDestroy` cancels it and drops the reference.
     */
    public EstadiaRequest consultaTask;

    @Override
    public final void carregarLista() {
        TextView nomeGaragemView = requireView().findViewById(R.id.nome_garagem);
        // With no saved garage the name becomes an empty string, which keeps the label hidden
        // below.
        String nomeGaragem = EstacionamentoPreferences.loadGaragemNepos(requireContext()) != null ? EstacionamentoPreferences.loadGaragemNepos(requireContext()).getNomeGaragem() : "";
        // The flag defaults to false, so the garage name appears only when the stored preference
        // turns it on and a name exists.
        boolean exibirGaragem = requireContext().getSharedPreferences("MBFrameworkEstacionamento", Context.MODE_PRIVATE).getBoolean("exibicao_nome_garagem", false);

        if (exibirGaragem && !nomeGaragem.isEmpty()) {
            nomeGaragemView.setVisibility(View.VISIBLE);
            nomeGaragemView.setText(nomeGaragem);
        } else {
            nomeGaragemView.setVisibility(View.GONE);
        }
    }

    @Override
    public final void atualizarTotais() {
    }

    @Override
    public final void inicializarViews() {
        ImageView poweredByView = requireView().findViewById(R.id.poweredbyView);
        // The badge is hidden entirely when the framework says so; otherwise it is given the fixed
        // powered-by drawable.
        if (MBFrameworkEstacionamento.getInstance(requireContext()).deveEsconderPoweredBy()) {
            poweredByView.setVisibility(View.GONE);
        } else {
            poweredByView.setImageDrawable(AppCompatResources.getDrawable(requireContext(), R.drawable.mb_ico_estacionamento_powered_nepos));
        }
    }

    @Override
    public final void configurarListeners() {
        campoNumeroTicket = requireView().findViewById(R.id.estacionamento_numero_ticket);
        // Caps typed input at 20 characters, the same upper bound `onBarcodeLido` enforces on
        // scanned numbers.
        InputFilter filterLength = new InputFilter.LengthFilter(20);
        campoNumeroTicket.setFilters(new InputFilter[]{filterLength});

        requireView().findViewById(R.id.estacionamento_scanner_ticket).setOnClickListener(this::onClickScanner);
        ((Button) requireView().findViewById(R.id.estacionamento_consultar_ticket)).setOnClickListener(view -> {
            // The keyboard is closed before querying so it does not cover the progress dialog or
            // the warning.
            InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
            consultarTicket();

        });
    }

    @Override
    public final void abrirComprovantes() {
        Intent intent = new Intent(requireContext(), ExtratoNeposActivity.class);
        // With `SINGLE_TOP` and `CLEAR_TOP` together, an `ExtratoNeposActivity` already in the
        // task is brought forward, with the activities above it cleared, instead of a second copy
        // being stacked.
        intent.setFlags(
                Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
    }

    @Override
    public final String getNumeroCartao() {
        // The masked card is looked up by client code plus the garage's aggregator id;
        // `apagarCartao` clears the entry under that same pair.
        return CardUtils.getNeposMaskedCard(requireContext(), MBFrameworkEstacionamento.getInstance(requireContext()).getCodigoCliente(), MBFrameworkEstacionamento.getInstance(requireContext()).getMBGaragemNepos().getAgregadorIdEstacionamento());
    }

    public final void consultarTicket() {
        // An empty field stops here with a warning whose format argument is the minimum length 1;
        // no dialog or request is created.
        if (campoNumeroTicket.getText().toString().length() < 1) {
            mostrarAviso(getString(R.string.numero_ticket_incorreto_nepos, 1));
            return;
        }

        progressDialog = new ProgressDialog(requireContext(), R.style.MBAlertDialog);
        progressDialog.setMessage(getString(R.string.mb_consultando));
        progressDialog.setIndeterminate(true);
        // The user can cancel the wait; cancellation is handed to a `PixCancelListener` built with
        // this fragment.
        progressDialog.setCancelable(true);
        progressDialog.setOnCancelListener(new PixCancelListener(this));
        progressDialog.show();

        // Both analytics events record the number as typed, before the request starts.
        EventTracker.trackPaymentEvent(requireContext(), EventTracker.buildConsultItemEvent(requireContext(), this.campoNumeroTicket.getText().toString(), null, R.string.mb_fb_cat_estacionamento));
        EstacionamentoAnalytics.trackEventWithDetails(requireContext(), getString(R.string.mb_ga_estacionamento), getString(R.string.mb_ga_consultar_ticket), null, this.campoNumeroTicket.getText().toString(), null, null, null);

        // Passing `this` as the callback routes the result to `onSuccess` or `onFailure`. Each
        // call replaces the previous `consultaTask` reference.
        consultaTask = new EstadiaRequest(requireContext(), this,this.campoNumeroTicket.getText().toString());
        consultaTask.execute();
    }

    @Override
    public final void onDestroy() {
        // The pending query is cancelled and cleared before the fragment goes away.
        if (consultaTask != null) {
            consultaTask.cancel();
            consultaTask = null;
        }

        // A dialog still on screen is dismissed so it does not outlive the fragment.
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }

        super.onDestroy();
    }

    @Override
    public final void onResume() {
        super.onResume();
        EstacionamentoAnalytics.trackScreenView(requireContext(), getString(R.string.mb_ga_estacionamento), null, null);
        EventTracker.trackScreen(requireContext(), getString(R.string.mb_fb_sw_estacionamento));
    }

    @Override
    public final void apagarCartao() {
        CardUtils.clearNeposCard(requireContext(), MBFrameworkEstacionamento.getInstance(requireContext()).getCodigoCliente(), MBFrameworkEstacionamento.getInstance(requireContext()).getMBGaragemNepos().getAgregadorIdEstacionamento());
        // Asks the activity to rebuild its options menu now that the stored card is gone.
        requireActivity().supportInvalidateOptionsMenu();
        mostrarAviso(getString(R.string.mb_dados_cartao_apagados_sucesso));
        EventTracker.trackPaymentEvent(requireContext(), EventTracker.buildDeleteItemEvent(requireContext(), R.string.mb_fb_cat_estacionamento, R.string.mb_fb_item_tipo_cartao_de_credito));
        EstacionamentoAnalytics.trackSimpleEvent(requireContext(), getString(R.string.mb_ga_estacionamento), getString(R.string.mb_ga_cartao_credito_estacionamento_apagado), null);

    }

    @Override
    public final void onBarcodeLido(BarcodeResult barcodeResult) {
        String valor = barcodeResult.valor;

        // A null or empty scan is ignored silently, with no warning shown.
        if (valor != null && !valor.isEmpty()) {
            // Em URLs, o número vem do parâmetro "Card" ou, na falta dele, do último segmento do caminho
            extrairNumero:
            if (Uri.parse(valor) != null) {
                // Only values with a query string are searched for a card parameter. For example,
                // "a/b/789?CARD=456" yields 456, because the name is matched case-insensitively
                // and the first match wins.
                if (Uri.parse(valor).getQuery() != null) {
                    Iterator<String> nomesParametros = Uri.parse(valor).getQueryParameterNames().iterator();

                    String key = null;
                    while (nomesParametros.hasNext()) {
                        String nome = nomesParametros.next();
                        if (nome.equalsIgnoreCase("Card")) {
                            key = nome;
                            break;
                        }
                    }

                    // When a card parameter exists, its value replaces the scan and the labelled
                    // break skips the path-segment fallback.
                    if (key != null) {
                        Uri uri = Uri.parse(valor);
                        String parametroCard = null;
                        for (String nome : Uri.parse(valor).getQueryParameterNames()) {
                            if (nome.equalsIgnoreCase("Card")) {
                                parametroCard = nome;
                                break;
                            }
                        }

                        valor = uri.getQueryParameter(parametroCard);
                        break extrairNumero;
                    }
                }

                // Otherwise the last path segment is used. A plain number such as "000123" is a
                // single segment and stays unchanged; "a/b/789" becomes "789".
                if (Uri.parse(valor).getPathSegments() != null) {
                    valor = Uri.parse(valor).getLastPathSegment();
                }
            }

            // Only 1 to 20 digits are accepted, matching the input field's filter. Anything else,
            // including a null from the parameter lookup, ends at the scan-error warning.
            if (valor != null && valor.matches("\\d+") && valor.length() >= 1 && valor.length() <= 20) {
                // For format code 512, a 12-digit value gets a leading zero, so "123456789012"
                // becomes "0123456789012" (13 digits).
                if (barcodeResult.formato == 512 && valor.length() == 12) {
                    valor = "0" + valor;
                }

                // The field must be filled before `consultarTicket`, because that method reads the
                // number back from it.
                this.campoNumeroTicket.setText(valor);
                this.consultarTicket();
                return;
            }

            this.mostrarAviso(this.getString(R.string.mb_erro_ao_escanear_ticket));
        }
    }

    private void onClickScanner(View view) {
        InputMethodManager imm = (InputMethodManager) this.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        // Logs the scan action in both analytics systems before the scanner opens with request
        // code 416.
        EventTracker.trackPaymentEvent(requireContext(), new EventBundleBuilder(R.string.mb_fb_cat_estacionamento, requireContext(), "escanear_item").withItemType(R.string.mb_fb_item_tipo_ticket));
        EstacionamentoAnalytics.trackSimpleEvent(requireContext(), getString(R.string.mb_ga_estacionamento), getString(R.string.mb_ga_escanear_codigo_barras), null);

        this.abrirScanner(416);
    }

    @Override
    public final void onSuccess(ApiRequest result) {
        // If the activity is finishing, the method returns before touching the dialog or starting
        // navigation.
        if (requireActivity().isFinishing()) {
            return;
        }
        if (progressDialog.isShowing()) {
            progressDialog.dismiss();
        }

        // The successful result is cast to `ParkingSession`; its `mediaId` serves as the label in
        // the events and metrics below.
        ParkingSession neposParkingSession = (ParkingSession) result.result;

        EventTracker.trackPaymentEvent(requireContext(), EventTracker.buildConsultItemResultEvent(requireContext(), R.string.mb_fb_cat_estacionamento, true, neposParkingSession.mediaId));
        EstacionamentoAnalytics.trackEventWithDetails(requireContext(), getString(R.string.mb_ga_estacionamento), getString(R.string.mb_ga_sucesso_ao_consultar_ticket), null, neposParkingSession.mediaId + "", null, null, null);

        if (consultaTask != null) {
            // Metrics are sent only when a tracking id is configured and non-empty.
            if (MBFrameworkEstacionamento.getInstance(requireContext()).getTrackingId() != null && !MBFrameworkEstacionamento.getInstance(requireContext()).getTrackingId().isEmpty()) {
                new MetricsRequest(requireContext(), result, "consulta_ticket", MBFrameworkEstacionamento.getInstance(requireContext()).getCodigoCliente(), neposParkingSession.mediaId).execute();
            }
        }

        Intent telaPagar = new Intent(requireContext(), PagarTicketNeposActivity.class);
        telaPagar.putExtra("ticketNepos", neposParkingSession);
        // The session travels as the "ticketNepos" extra through the inherited `launcher`. The
        // field is then cleared, so the user returns to an empty input.
        launcher.launch(telaPagar);
        campoNumeroTicket.setText("");
    }

    @Override
    public final void onFailure(ApiRequest result) {
        if (requireActivity().isFinishing()) {
            return;
        }

        if (progressDialog.isShowing()) {
            progressDialog.dismiss();
        }

        // Only failures from `EstadiaRequest` are reported; for any other request type the dialog
        // is closed and nothing else happens.
        if (result instanceof EstadiaRequest) {
            String errorMessage = getString(R.string.mb_erro_conexao_consultar_ticket);

            String errorLabel = this.campoNumeroTicket.getText().toString();
            if (!result.error.getMensagem().equalsIgnoreCase("")) {
                // The connection message is the default. A non-empty server message replaces it,
                // and error code -404 switches to the not-found text instead. For example, code
                // -404 with message "x" gives the not-found text, but code -404 with an empty
                // message keeps the connection text.
                errorMessage = result.error.codigo == -404 ? getString(R.string.mb_erro_conexao_ticket_nao_encontrado) : result.error.getMensagem();
            }

            if (MBFrameworkEstacionamento.getInstance(requireContext()).getNeposListener() != null) {
                // The external listener receives the typed number and the raw server message, not
                // the message chosen for display.
                MBFrameworkEstacionamento.getInstance(requireContext()).getNeposListener().erroAoRealizarConsultaNepos(errorLabel, result.error.getMensagem());
            }

            EventBundleBuilder eventBundle = EventTracker.buildConsultItemResultEvent(requireContext(), R.string.mb_fb_cat_estacionamento, false, errorLabel).withMessage(errorMessage);
            // Ticket queries always record the plate flag as null.
            eventBundle.params.putString("usou_placa", null);
            EventTracker.trackPaymentEvent(requireContext(), eventBundle);
            EstacionamentoAnalytics.trackEventWithDetails(requireContext(), getString(R.string.mb_ga_estacionamento), getString(R.string.mb_ga_erro_ao_consultar_ticket), result.error.getMensagem(), errorLabel + "", null, null, null);


            // Unlike `onSuccess`, failure metrics do not check for a tracking id; they carry the
            // displayed message as the error label.
            if (consultaTask != null) {
                MetricsRequest metricsRequest = new MetricsRequest(requireContext(), result, "consulta_ticket", MBFrameworkEstacionamento.getInstance(requireContext()).getCodigoCliente(), errorLabel + "");
                metricsRequest.hasError = true;
                metricsRequest.labelError = errorMessage;
                metricsRequest.execute();
            }
            mostrarAviso(errorMessage);
        }
    }
}
