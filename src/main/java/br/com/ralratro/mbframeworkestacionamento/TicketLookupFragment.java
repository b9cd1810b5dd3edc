/*
 * Lets the user look up a parking ticket by its 12-digit number (typed or scanned) or by a vehicle
 * plate, sends the lookup to the server and opens the payment screen with the result. The plate,
 * the manual-lookup flag and the applied coupon live in the MBFrameworkEstacionamento singleton,
 * which the lookup, its callbacks and the analytics calls all read and write. A tap on the lookup
 * button, a scan or a saved plate calls consultarTicket, which starts a PromocaoPlacaRequest or a
 * TicketValidacaoRequest with this fragment as the callback. onSuccess then launches
 * PagarTicketWPSActivity, while onFailure shows an error, reports it and may retry without the
 * coupon's promotion.
 */
package br.com.ralratro.mbframeworkestacionamento;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.content.res.AppCompatResources;
import androidx.constraintlayout.widget.ConstraintLayout;

import br.com.ralratro.mbframeworkestacionamento.barcode.BarcodeResult;
import br.com.ralratro.mbframeworkestacionamento.conexao.ApiRequest;
import br.com.ralratro.mbframeworkestacionamento.conexao.MetricsRequest;
import br.com.ralratro.mbframeworkestacionamento.conexao.PromocaoPlacaRequest;
import br.com.ralratro.mbframeworkestacionamento.conexao.RequestCallback;
import br.com.ralratro.mbframeworkestacionamento.conexao.TicketValidacaoRequest;
import br.com.ralratro.mbframeworkestacionamento.modelo.EstacionamentoPreferences;
import br.com.ralratro.mbframeworkestacionamento.modelo.MBCupomEstacionamentoWPS;
import br.com.ralratro.mbframeworkestacionamento.modelo.ParkingTicket2;
import br.com.ralratro.mbframeworkestacionamento.modelo.PromocaoEstacionamentoWPS;
import br.com.ralratro.mbframeworkestacionamento.util.CardUtils;
import br.com.ralratro.mbframeworkestacionamento.util.EstacionamentoAnalytics;
import br.com.ralratro.mbframeworkestacionamento.util.EventBundleBuilder;
import br.com.ralratro.mbframeworkestacionamento.util.EventTracker;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import java.util.ArrayList;

public class TicketLookupFragment extends BaseEstacionamentoFragment implements RequestCallback {

    /**
     * Holds either a ticket number or a plate, depending on the lookup mode; consultarTicket reads
     * it in both modes and onSuccess clears it after launching payment.
     */
    public EditText ticketInput;
    /**
     * True while a plate already held by the singleton should be looked up on its own once the
     * views are wired; consultarTicket resets it so the automatic lookup runs only once.
     */
    public boolean usarPlacaSalva;
    /**
     * Replaced by each lookup and dismissed by whichever of onSuccess or onFailure runs for that
     * lookup.
     */
    public ProgressDialog progressDialog;
    /**
     * Last ticket-number request; the ticket-mode progress dialog's cancel listener cancels it.
     */
    public TicketValidacaoRequest ticketConnection;
    /**
     * Last plate request; the plate-mode progress dialog's cancel listener cancels it.
     */
    public PromocaoPlacaRequest placaConnection;
    /**
     * Set when the server rejects or ignores the coupon's discount; while true consultarTicket
     * sends no promotion, and onResume clears it.
     */
    public boolean erroAoAplicarDesconto = false;
    /**
     * Server message captured with the -1003 failure, passed on to the payment screen.
     */
    public String mensagemErroDesconto;
    /**
     * Read both as the lookup mode when the button is tapped and, in onSuccess, as the switch that
     * stores a manually entered plate.
     */
    public boolean salvarPlacaAoConsultar = false;

    @Override
    public final void carregarLista() {
        // Shows the garage name only when the exibicao_nome_garagem preference is true and the
        // stored garage has a non-empty name; otherwise the view is removed from layout.
        TextView nomeGaragem = requireView().findViewById(R.id.nome_garagem);
        String nome = "";
        // A missing stored garage leaves the name empty, which hides the view below.
        if (EstacionamentoPreferences.loadGaragemWps(requireContext()) != null) {
            nome = EstacionamentoPreferences.loadGaragemWps(requireContext()).getNome();
        }
        SharedPreferences prefs = requireContext()
                .getSharedPreferences("MBFrameworkEstacionamento", Context.MODE_PRIVATE);
        boolean exibicaoNomeGaragem = prefs.getBoolean("exibicao_nome_garagem", false);
        if (!exibicaoNomeGaragem || nome.isEmpty()) {
            nomeGaragem.setVisibility(View.GONE);
        } else {
            nomeGaragem.setVisibility(View.VISIBLE);
            nomeGaragem.setText(nome);
        }
    }

    @Override
    public final void configurarListeners() {
        ticketInput = requireView().findViewById(R.id.estacionamento_numero_ticket);
        // Caps input at 12 characters, the exact ticket length consultarTicket demands; a plate
        // such as "ABC-1D23" (8 characters) also fits.
        ticketInput.setFilters(new InputFilter[] {new InputFilter.LengthFilter(12)});
        requireView().findViewById(R.id.estacionamento_scanner_ticket).setOnClickListener(this::scanTicket);

        Button consultarTicket = requireView().findViewById(R.id.estacionamento_consultar_ticket);
        // A manual tap clears any stored plate and marks the lookup as manual before querying, so
        // a plate lookup takes the plate from the text field rather than from the singleton.
        consultarTicket.setOnClickListener(view -> {
            InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
            MBFrameworkEstacionamento.getInstance(requireContext()).setPlaca(null);
            MBFrameworkEstacionamento.getInstance(requireContext()).setconsultaPlacaManual(true);
            // The boolean chooses the lookup mode: true queries by plate from the input, false
            // queries by ticket number.
            consultarTicket(salvarPlacaAoConsultar);
        });
        // A plate carried in from outside is checked for a minimum length of 7; for example a
        // stored "ABC123" (6 characters) is cleared with an error dialog, while a 7-character or
        // longer plate is queried at once.
        if (usarPlacaSalva) {
            if (MBFrameworkEstacionamento.getInstance(requireContext()).getPlaca().length() < 7) {
                MBFrameworkEstacionamento.getInstance(requireContext()).setPlaca(null);
                usarPlacaSalva = false;
                AlertDialog.Builder builder = new AlertDialog.Builder(requireContext());
                builder.setCancelable(false);
                builder.setTitle(R.string.mb_erro_placa_invalida)
                        .setMessage(getString(R.string.mb_erro_placa_invalida_detalhes))
                        .setPositiveButton(R.string.mb_ok, (dialog, which) -> {
                            dialog.dismiss();
                        })
                        .show();
            } else {
                // Manual flag is not set here, so consultarTicket validates the plate stored in
                // the singleton instead of the text field.
                consultarTicket(true);
            }
        }
    }

    @Override
    public final void abrirComprovantes() {
        // CLEAR_TOP with SINGLE_TOP reuses an existing receipts activity in the task instead of
        // stacking a second one.
        Intent intent = new Intent(requireContext(), ExtratoWPSActivity.class);
        intent.setFlags(
                Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivity(intent);
    }

    @Override
    public final String getNumeroCartao() {
        // Masks the stored card for the current client code; the mask itself comes from CardUtils.
        return CardUtils.getWpsMaskedCard(requireContext(),
                MBFrameworkEstacionamento.getInstance(requireContext()).getCodigoCliente());
    }

    @Override
    public final void inicializarViews() {
        ImageView poweredByImage = requireView().findViewById(R.id.poweredbyView);
        boolean esconderPoweredBy =
                MBFrameworkEstacionamento.getInstance(requireContext()).deveEsconderPoweredBy();
        // Either hides the powered-by image or loads its drawable through AppCompatResources,
        // which also resolves vector drawables on older platforms.
        if (esconderPoweredBy) {
            poweredByImage.setVisibility(View.GONE);
        } else {
            poweredByImage.setImageDrawable(AppCompatResources.getDrawable(requireContext(),
                    R.drawable.mb_ico_estacionamento_powered_wps));
        }
    }

    @Override
    public final void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The saved plate flag starts true only for a non-null, non-empty plate in the singleton.
        if (MBFrameworkEstacionamento.getInstance(requireContext()).getPlaca() != null
                && !MBFrameworkEstacionamento.getInstance(requireContext()).getPlaca().isEmpty()) {
            usarPlacaSalva = true;
        } else {
            usarPlacaSalva = false;
        }

        // A restored state overrides that, so after a recreation a plate already looked up (flag
        // stored as false) is not queried a second time.
        if (savedInstanceState != null) {
            usarPlacaSalva = savedInstanceState.getBoolean("USAR_PLACA_SALVA");
        }
    }

    public final void showCupomAplicado() {
        // Shows the applied coupon panel, or hides it when no coupon is applied.
        ConstraintLayout layoutCupom = requireView().findViewById(R.id.layout_cupom_aplicado);

        MBCupomEstacionamentoWPS cupomAplicado =
                MBFrameworkEstacionamento.getInstance(requireContext()).getCupomEstacionamentoWPSAplicado();
        if (cupomAplicado == null) {
            layoutCupom.setVisibility(View.GONE);
        } else {
            layoutCupom.setVisibility(View.VISIBLE);
            TextView titulo = requireView().findViewById(R.id.titulo_cupom_aplicado);
            // An empty coupon title falls back to the default discount name.
            if (cupomAplicado.getTitulo().isEmpty()) {
                titulo.setText(getString(R.string.mb_nome_desconto_padrao));
            } else {
                titulo.setText(cupomAplicado.getTitulo());
            }

            SharedPreferences prefs = requireContext()
                    .getSharedPreferences("MBFrameworkEstacionamento", Context.MODE_PRIVATE);
            // The remove link appears only when the adicao_cupom_ativado preference is true;
            // confirming the dialog hands the removal to RemoverCupomDialogListener.
            boolean adicaoCupomAtivado = prefs.getBoolean("adicao_cupom_ativado", false);
            if (adicaoCupomAtivado) {
                TextView remover = requireView().findViewById(R.id.remover_cupom_aplicado);
                remover.setVisibility(View.VISIBLE);
                remover.setOnClickListener(view -> {
                    new MaterialAlertDialogBuilder(requireContext()).setTitle(R.string.mb_remover_cupom_titulo)
                            .setCancelable(false)
                            .setMessage(R.string.mb_remover_cupom_message)
                            .setPositiveButton(R.string.mb_sim, new RemoverCupomDialogListener(this))
                            .setNegativeButton(getString(R.string.mb_nao), null)
                            .show();
                });
            }
        }
    }

    /**
     * Rebuilds the saved-plate buttons for the current client, only when the garage enables plate
     * lookup and the client has at least one saved plate.
     */
    public final void showPlacasSalvas() {
        if (MBFrameworkEstacionamento.getInstance(requireContext())
                .getMBGaragemWPS()
                .getDeveHabilitarConsultaPlaca()) {
            if (!MBFrameworkEstacionamento.getInstance(requireContext())
                    .getSalvarPlacas(MBFrameworkEstacionamento.getInstance(requireContext()).getCodigoCliente())
                    .isEmpty()) {
                requireView().findViewById(R.id.placas_salvas_layout).setVisibility(View.VISIBLE);
                ArrayList<String> listaPlacasSalvas = MBFrameworkEstacionamento.getInstance(requireContext())
                        .getSalvarPlacas(
                                MBFrameworkEstacionamento.getInstance(requireContext()).getCodigoCliente());
                // Because this runs from both onResume and atualizarTotais, clearing the old cells
                // first keeps the list from repeating plates.
                LinearLayout layoutPlacas = requireView().findViewById(R.id.placas_salvas_layout);
                // The first child is the section header; only the plate cells are rebuilt
                layoutPlacas.removeViewsInLayout(1, layoutPlacas.getChildCount() - 1);
                for (int i = 0; i < listaPlacasSalvas.size(); i++) {
                    View placaCelula = LayoutInflater.from(requireContext())
                            .inflate(R.layout.mb_placas_salvas_celula, layoutPlacas, false);
                    Button placaSalva =
                            placaCelula.findViewById(R.id.placa_salva_button);
                    placaSalva.setText(listaPlacasSalvas.get(i));
                    // Each button gets its own listener bound to that button, so a tap can use the
                    // plate shown on it.
                    placaSalva.setOnClickListener(new PlacaSugeridaClickListener(this, placaSalva));
                    layoutPlacas.addView(placaCelula);
                }
            }
        }
    }

    @Override
    public final void onResume() {
        super.onResume();
        // A new visit starts with no discount error, so the next lookup sends the coupon's
        // promotion again.
        erroAoAplicarDesconto = false;
        mensagemErroDesconto = null;
        EstacionamentoAnalytics.trackScreenView(requireContext(), getString(R.string.mb_ga_estacionamento), null,
                MBFrameworkEstacionamento.getInstance(requireContext()).getPlaca());
        // Coupon and saved plates are refreshed on every resume because either may change while
        // another screen is open.
        showCupomAplicado();
        showPlacasSalvas();
        EventTracker.trackScreen(requireContext(), getString(R.string.mb_fb_sw_estacionamento));
    }

    @Override
    public final void onSaveInstanceState(Bundle outState) {
        // Persists whether the saved plate still needs a lookup so onCreate can restore it.
        outState.putBoolean("USAR_PLACA_SALVA", usarPlacaSalva);
        super.onSaveInstanceState(outState);
    }

    @Override
    public final void apagarCartao() {
        // Card data is stored in a preferences file named after the client code, so only the
        // current client's card is erased.
        SharedPreferences prefs =
                requireContext().getSharedPreferences("CARTAOWPS" + MBFrameworkEstacionamento.getInstance(
                        requireContext()).getCodigoCliente(), Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = prefs.edit();

        edit.clear();
        // commit writes synchronously, so the menu rebuilt on the next line already sees the card
        // removed.
        edit.commit();
        requireActivity().supportInvalidateOptionsMenu();
        mostrarAviso(getString(R.string.mb_dados_cartao_apagados_sucesso));

        EventTracker.trackPaymentEvent(requireContext(), EventTracker.buildDeleteItemEvent(requireContext(),
                R.string.mb_fb_cat_estacionamento, R.string.mb_fb_item_tipo_cartao_de_credito));

        EstacionamentoAnalytics.trackSimpleEvent(requireContext(), getString(R.string.mb_ga_estacionamento),
                getString(R.string.mb_ga_cartao_credito_estacionamento_apagado), null);
    }

    @Override
    public final void atualizarTotais() {
        // When the garage supports plate lookup the same field accepts plates: a text keyboard, a
        // plate hint and PlacaTextWatcher are set, and the save-plate option and saved plates are
        // shown.
        if (MBFrameworkEstacionamento.getInstance(requireContext())
                .getMBGaragemWPS()
                .getDeveHabilitarConsultaPlaca()) {
            ticketInput.setHint(R.string.mb_numero_ticket_placa);
            ticketInput.setInputType(InputType.TYPE_CLASS_TEXT);
            ticketInput.addTextChangedListener(new PlacaTextWatcher(this));
            requireView().findViewById(R.id.guardar_placa_layout).setVisibility(View.VISIBLE);
            showPlacasSalvas();
        }
    }

    /**
     * Hides the keyboard, records the scan in both analytics channels and opens the scanner.
     */
    private void scanTicket(View anchor) {
        InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(anchor.getWindowToken(), 0);
        EventTracker.trackPaymentEvent(requireContext(), new EventBundleBuilder(R.string.mb_fb_cat_estacionamento,
                requireContext(), "escanear_item").withItemType(R.string.mb_fb_item_tipo_ticket));

        EstacionamentoAnalytics.trackSimpleEvent(requireContext(), getString(R.string.mb_ga_estacionamento),
                getString(R.string.mb_ga_escanear_codigo_barras), null);
        abrirScanner(384);
    }

    @Override
    public final void onBarcodeLido(BarcodeResult result) {
        // Empty or null scans are ignored without a message.
        String conteudo = result.valor;
        if (conteudo != null && !conteudo.isEmpty()) {
            // A scanned URL may carry the ticket number in its "tkt" parameter
            if (Uri.parse(conteudo) != null && Uri.parse(conteudo).isHierarchical()) {
                // The tkt parameter replaces the scanned text only when present and non-empty; a
                // hierarchical URI whose query holds tkt=123456789012 yields 123456789012, and any
                // other text is checked as scanned.
                if (Uri.parse(conteudo).getQueryParameter("tkt") != null && !Uri.parse(conteudo).getQueryParameter("tkt").equals("")) {
                    conteudo = Uri.parse(conteudo).getQueryParameter("tkt");
                }
            }
            // Only digits up to 12 long pass here; consultarTicket(false) then also requires
            // exactly 12, so an 11-digit scan reaches the input and gets the length dialog there.
            if (conteudo == null || !conteudo.matches("\\d+") || conteudo.length() > 12) {
                mostrarAviso(getString(R.string.mb_erro_ao_escanear_ticket));
            } else {
                ticketInput.setText(conteudo);
                consultarTicket(false);
            }
        }
    }

    @Override
    public final void onSuccess(ApiRequest request) {
        // A finishing activity gets no dialog handling or navigation.
        if (requireActivity().isFinishing()) return;
        if (progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
        ParkingTicket2 ticket = (ParkingTicket2) request.result;
        // The plate returned by the server becomes the session plate, which the analytics, metrics
        // and plate-saving steps below read.
        MBFrameworkEstacionamento.getInstance(requireContext()).setPlaca(ticket.plate);
        MBCupomEstacionamentoWPS cupom =
                MBFrameworkEstacionamento.getInstance(requireContext()).getCupomEstacionamentoWPSAplicado();
        // Copies the coupon's promotion title onto the returned promotion so the payment screen
        // shows the coupon's name.
        if (cupom != null && cupom.getPromocaoDoCupomSeHouver() != null && ticket.promotion != null) {
            ticket.promotion.setTitulo(cupom.getPromocaoDoCupomSeHouver().getTitulo());
        }
        if (MBFrameworkEstacionamento.getInstance(requireContext()).getCupomEstacionamentoWPSAplicado() != null
                && ticket.promotion != null) {
            // A promotion id of 0 with a coupon applied means the discount was not granted; the
            // flag is forwarded to the payment screen below.
            if (ticket.promotion.getIdPromocao() == 0) {
                erroAoAplicarDesconto = true;
            }
        }

        // The manual flag is reported with the mb_fb_nao string when set and mb_fb_sim otherwise,
        // the same mapping used by every event in this class.
        EventTracker.trackPaymentEvent(requireContext(),
                EventTracker.buildConsultItemConcludedDetailedEvent(R.string.mb_fb_cat_estacionamento, requireContext(),
                        ticket.ticketNumber, ticket.promotion != null ? String.valueOf(ticket.promotion.getIdPromocao()) : null,
                        cupom != null ? cupom.getIdCupom() : null, MBFrameworkEstacionamento.getInstance(requireContext()).getPlaca(),
                        getString(MBFrameworkEstacionamento.getInstance(requireContext()).consultaPlacaManual() ?
                                R.string.mb_fb_nao : R.string.mb_fb_sim
                        ), true));


        EstacionamentoAnalytics.trackEventWithDetails(requireContext(), getString(R.string.mb_ga_estacionamento),
                getString(R.string.mb_ga_sucesso_ao_consultar_ticket), null, ticket.ticketNumber + "", getString(
                        MBFrameworkEstacionamento.getInstance(requireContext()).consultaPlacaManual() ? R.string.mb_fb_nao :
                                R.string.mb_fb_sim), MBFrameworkEstacionamento.getInstance(requireContext()).getPlaca(),
                ticket.promotion != null ? ticket.promotion.getIdPromocao() + "" : null);

        // Metrics are sent only when a tracking id is configured and non-empty, and only after a
        // lookup was started from this fragment.
        if (ticketConnection != null || placaConnection != null) {
            if (MBFrameworkEstacionamento.getInstance(requireContext()).getTrackingId() != null) {
                if (!MBFrameworkEstacionamento.getInstance(requireContext()).getTrackingId().isEmpty()) {
                    MetricsRequest metrics = new MetricsRequest(requireContext(), request, "consulta_ticket"
                            , MBFrameworkEstacionamento.getInstance(requireContext()).getCodigoCliente(),
                            ticket.ticketNumber);
                    metrics.execute();
                }
            }
            // A plate is stored for the client only after a successful manual lookup with plate
            // saving enabled, so a plate that failed to match is never saved.
            if (MBFrameworkEstacionamento.getInstance(requireContext()).consultaPlacaManual() && salvarPlacaAoConsultar) {
                MBFrameworkEstacionamento.getInstance(requireContext()).setSalvarPlacas(
                        MBFrameworkEstacionamento.getInstance(requireContext()).getPlaca(),
                        MBFrameworkEstacionamento.getInstance(requireContext()).getCodigoCliente());
            }
        }

        // The whole ticket travels in the intent; the discount error extras are added only when
        // the flag is set.
        Intent pagar = new Intent(requireContext(), PagarTicketWPSActivity.class);
        pagar.putExtra("ticket", ticket);
        if (erroAoAplicarDesconto) {
            pagar.putExtra("erroAoAplicarDesconto", erroAoAplicarDesconto);
            pagar.putExtra("mensagemErroAoAplicarDesconto", mensagemErroDesconto);
        }
        launcher.launch(pagar);
        // Clearing the input after launching means a return from payment starts with an empty
        // field.
        ticketInput.setText("");
    }

    /**
     * Builds the request ticket, validates the input for the chosen mode, shows a cancellable
     * progress dialog, records the attempt and starts the request whose result comes back through
     * onSuccess or onFailure.
     */
    public final void consultarTicket(boolean placaConsulta) {
        ParkingTicket2 ticket = new ParkingTicket2();
        PromocaoEstacionamentoWPS promo = null;
        // After a discount error the coupon's promotion is left out, so a retry asks for the full
        // price instead of failing again on the same coupon.
        if (!erroAoAplicarDesconto) {
            if (MBFrameworkEstacionamento.getInstance(requireContext()).getCupomEstacionamentoWPSAplicado() != null) {
                promo = MBFrameworkEstacionamento.getInstance(requireContext())
                        .getCupomEstacionamentoWPSAplicado()
                        .getPromocaoDoCupomSeHouver();
            }
        }
        ticket.promotion = promo;

        if (placaConsulta) {
            // Clearing this first stops the saved-plate lookup from starting again if the view is
            // rebuilt.
            usarPlacaSalva = false;
            String ticketInputString = ticketInput.getText().toString();
            if (MBFrameworkEstacionamento.getInstance(requireContext()).consultaPlacaManual()) {
                // Plates must be three letters, a hyphen, a digit, a letter or digit, then two
                // digits: "ABC-1234" and "ABC-1D23" pass, "ABC1234" fails for the missing hyphen.
                if (ticketInputString == null || !ticketInputString.matches("^[a-zA-Z]{3}-\\d[0-9a-zA-Z]\\d\\d$")) {
                    String title = getString(R.string.mb_numero_ticket_placa_incorreto_wps_titulo);
                    String message = getString(R.string.mb_numero_ticket_placa_incorreto_wps_texto);
                    new MaterialAlertDialogBuilder(requireContext()).setCancelable(false)
                            .setTitle(title)
                            .setMessage(message)
                            .setPositiveButton(R.string.mb_ok, new NoOpClickListener())
                            .show();
                    return;
                } else {
                    // The validated input becomes the session plate, which the request, the dialog
                    // text and the analytics below read.
                    MBFrameworkEstacionamento.getInstance(requireContext()).setPlaca(ticketInput.getText().toString());
                }
            } else {
                // In the non-manual case the plate already held by the singleton is checked
                // against the same pattern, and a null plate is rejected.
                if (MBFrameworkEstacionamento.getInstance(requireContext()).getPlaca() == null
                        || !MBFrameworkEstacionamento.getInstance(requireContext())
                        .getPlaca()
                        .matches("^[a-zA-Z]{3}-\\d[0-9a-zA-Z]\\d\\d$")) {
                    String title = getString(R.string.mb_numero_ticket_placa_incorreto_wps_titulo);
                    String message = getString(R.string.mb_numero_ticket_placa_incorreto_wps_texto);
                    new MaterialAlertDialogBuilder(requireContext()).setCancelable(false)
                            .setTitle(title)
                            .setMessage(message)
                            .setPositiveButton(R.string.mb_ok, new NoOpClickListener())
                            .show();
                    return;
                }
            }
            if (MBFrameworkEstacionamento.getInstance(requireContext()).getPlaca() != null &&
                    !MBFrameworkEstacionamento.getInstance(requireContext()).getPlaca().isEmpty()) {
                ticket.plate = MBFrameworkEstacionamento.getInstance(requireContext()).getPlaca();
            }
            progressDialog = new ProgressDialog(requireContext(), R.style.MBAlertDialog);
            progressDialog.setMessage(getString(R.string.mb_consultando_placa,
                    MBFrameworkEstacionamento.getInstance(requireContext()).getPlaca()));
            progressDialog.setIndeterminate(true);
            progressDialog.setCancelable(true);
            // The lambda reads placaConnection when the dialog is cancelled, by which time the
            // request has been created further down.
            progressDialog.setOnCancelListener(dialog -> placaConnection.cancel());
            progressDialog.show();
            EventTracker.trackPaymentEvent(requireContext(),
                    EventTracker.buildConsultItemEvent(requireContext(), null, getString(
                            MBFrameworkEstacionamento.getInstance(requireContext()).consultaPlacaManual() ?
                                    R.string.mb_fb_nao : R.string.mb_fb_sim
                    ), R.string.mb_fb_cat_estacionamento)
                            .withOptionalPromotionId(promo != null ? String.valueOf(promo.getIdPromocao()) : null)
                            .withCouponId(MBFrameworkEstacionamento.getInstance(requireContext())
                                    .getCupomEstacionamentoWPSAplicado() != null
                                                  ?
                                                  MBFrameworkEstacionamento.getInstance(requireContext()).getCupomEstacionamentoWPSAplicado().getIdCupom()
                                                  : null)
                            .withPlate(MBFrameworkEstacionamento.getInstance(requireContext()).getPlaca()));
            EstacionamentoAnalytics.trackEventWithDetails(requireContext(), getString(R.string.mb_ga_estacionamento),
                    getString(R.string.mb_ga_consultar_ticket), null, null, getString(
                            MBFrameworkEstacionamento.getInstance(requireContext()).consultaPlacaManual() ? R.string.mb_fb_nao : R.string.mb_fb_sim),
                    MBFrameworkEstacionamento.getInstance(requireContext()).getPlaca(),
                    promo != null ? promo.getIdPromocao() + "" : null);
            // The request carries the plate and, when allowed, the coupon's promotion; its ticket
            // is read back in onFailure.
            placaConnection = new PromocaoPlacaRequest(requireContext(), this, ticket,
                    MBFrameworkEstacionamento.getInstance(requireContext()).getCodigoCliente());
            placaConnection.execute();
        } else {
            String ticketInputString = ticketInput.getText().toString();
            boolean deveHabilitarPlaca = MBFrameworkEstacionamento.getInstance(requireContext())
                    .getMBGaragemWPS()
                    .getDeveHabilitarConsultaPlaca();
            // Exactly 12 characters are required; the dialog mentions plates only when the garage
            // allows plate lookup.
            if (ticketInputString.length() != 12) {
                if (deveHabilitarPlaca) {
                    String title = getString(R.string.mb_numero_ticket_placa_incorreto_wps_titulo);
                    String message = getString(R.string.mb_numero_ticket_placa_incorreto_wps_texto);
                    new MaterialAlertDialogBuilder(requireContext()).setCancelable(false)
                            .setTitle(title)
                            .setMessage(message)
                            .setPositiveButton(R.string.mb_ok, new NoOpClickListener())
                            .show();
                } else {
                    String message = getString(R.string.mb_numero_ticket_incorreto_wps);
                    new MaterialAlertDialogBuilder(requireContext()).setTitle(R.string.mb_atencao)
                            .setMessage(message)
                            .show();
                }
            } else {
                // A ticket-number lookup drops any stored plate so the request and its reports
                // carry no stale plate.
                MBFrameworkEstacionamento.getInstance(requireContext()).setPlaca(null);
                ticket.ticketNumber = ticketInput.getText().toString();
                progressDialog = new ProgressDialog(requireContext(), R.style.MBAlertDialog);
                progressDialog.setMessage(getString(R.string.mb_consultando));
                progressDialog.setIndeterminate(true);
                progressDialog.setCancelable(true);
                // As in the plate branch, the cancel lambda reads ticketConnection at cancel time,
                // after it is assigned below.
                progressDialog.setOnCancelListener(dialog -> ticketConnection.cancel());
                progressDialog.show();
                EventTracker.trackPaymentEvent(requireContext(),
                        EventTracker.buildConsultItemEvent(requireContext(), ticketInput.getText().toString(),
                                getString(MBFrameworkEstacionamento.getInstance(requireContext()).consultaPlacaManual() ?
                                        R.string.mb_fb_nao :
                                        R.string.mb_fb_sim), R.string.mb_fb_cat_estacionamento)
                                .withOptionalPromotionId(promo != null ? String.valueOf(promo.getIdPromocao()) : null)
                                .withCouponId(MBFrameworkEstacionamento.getInstance(requireContext())
                                        .getCupomEstacionamentoWPSAplicado() != null ?
                                                      MBFrameworkEstacionamento.getInstance(requireContext())
                                                              .getCupomEstacionamentoWPSAplicado()
                                                              .getIdCupom() :
                                                      null)
                                .withPlate(MBFrameworkEstacionamento.getInstance(requireContext()).getPlaca()));
                EstacionamentoAnalytics.trackEventWithDetails(requireContext(), getString(R.string.mb_ga_estacionamento),
                        getString(R.string.mb_ga_consultar_ticket), null, ticket.ticketNumber,
                        getString(MBFrameworkEstacionamento.getInstance(requireContext()).consultaPlacaManual() ?
                                R.string.mb_fb_nao :
                                R.string.mb_fb_sim), MBFrameworkEstacionamento.getInstance(requireContext()).getPlaca(),
                        promo != null ? promo.getIdPromocao() + "" : null);
                ticketConnection =
                        new TicketValidacaoRequest(requireContext(), this, ticket,
                                MBFrameworkEstacionamento.getInstance(requireContext()).getCodigoCliente());
                ticketConnection.execute();
            }
        }
    }

    /**
     * Forwards a failed lookup to the host app's WPS listener, if one is registered, with the
     * ticket number, the message, the coupon id or null, and the current plate.
     */
    public final void notifyWpsError(ParkingTicket2 responseTicket, String error) {
        MBFrameworkEstacionamentoWPSListener listener =
                MBFrameworkEstacionamento.getInstance(requireContext()).getWPSListener();
        if (listener != null) {
            MBCupomEstacionamentoWPS cupomAplicado =
                    MBFrameworkEstacionamento.getInstance(requireContext()).getCupomEstacionamentoWPSAplicado();
            listener.erroAoRealizarConsulta(responseTicket.ticketNumber, error, cupomAplicado != null ?
                            cupomAplicado.getIdCupom() : null,
                    MBFrameworkEstacionamento.getInstance(requireContext()).getPlaca());
        }
    }

    @Override
    public final void onFailure(ApiRequest request) {
        // As in onSuccess, nothing is shown for a finishing activity; for a request that is not a
        // TicketValidacaoRequest only the dialog is dismissed.
        if (requireActivity().isFinishing()) return;
        if (progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
        if (request instanceof TicketValidacaoRequest) {
            String mensagem = getString(R.string.mb_erro_conexao_consultar_ticket);
            String errorEventId = getString(R.string.mb_ga_erro_ao_consultar_ticket);
            // The plate-specific handling runs only when the failed request is also a
            // PromocaoPlacaRequest.
            boolean placaConsulta = request instanceof PromocaoPlacaRequest;
            ParkingTicket2 ticket;
            if (placaConsulta) {
                mensagem = getString(R.string.mb_erro_conexao_consultar_placa);
                ticket = ((PromocaoPlacaRequest) request).ticket;
                // The plate from the request ticket is restored to the session so the error
                // reports and retry use it.
                MBFrameworkEstacionamento.getInstance(requireContext()).setPlaca(ticket.plate);
                // Code -404 for a plate lookup means no ticket was found: the server message is
                // shown if non-empty, otherwise a formatted text naming the plate, with a retry
                // that reruns the plate lookup.
                if (request.error.codigo == -404) {
                    String placa = ticket.plate;
                    String detalhes;
                    if (!request.error.getMensagem().isEmpty()) {
                        detalhes = request.error.getMensagem();
                    } else {
                        detalhes = getString(R.string.mb_erro_conexao_placa_nao_encontrada_detalhes, placa);
                    }
                    AlertDialog.Builder builder = new AlertDialog.Builder(requireActivity());
                    builder.setCancelable(false);
                    builder.setTitle(R.string.mb_erro_conexao_placa_nao_encontrada)
                            .setMessage(detalhes)
                            .setPositiveButton(R.string.mb_acao_consultar_novamente, (dialog, which) -> {
                                consultarTicket(true);
                            })
                            .setNegativeButton(R.string.mb_cancelar, (dialog, which) -> {
                                dialog.cancel();
                            })
                            .show();

                    EventTracker.trackPaymentEvent(requireContext(),
                            EventTracker.buildConsultItemConcludedDetailedEvent(R.string.mb_fb_cat_estacionamento,
                                    requireContext(), ticket.ticketNumber,
                                    ticket.promotion != null ? String.valueOf(ticket.promotion.getIdPromocao()) :
                                            null,
                                    MBFrameworkEstacionamento.getInstance(requireContext()).getCupomEstacionamentoWPSAplicado() != null ? MBFrameworkEstacionamento.getInstance(requireContext()).getCupomEstacionamentoWPSAplicado().getIdCupom() : null,
                                    MBFrameworkEstacionamento.getInstance(requireContext()).getPlaca(),
                                    getString(MBFrameworkEstacionamento.getInstance(requireContext()).consultaPlacaManual() ?
                                            R.string.mb_fb_nao :
                                            R.string.mb_fb_sim),
                                    false).withMessage(detalhes));
                    EstacionamentoAnalytics.trackEventWithDetails(requireContext(), getString(R.string.mb_ga_estacionamento),
                            errorEventId, detalhes, ticket.ticketNumber + "", getString(
                                    MBFrameworkEstacionamento.getInstance(requireContext()).consultaPlacaManual() ?
                                            R.string.mb_fb_nao : R.string.mb_fb_sim),
                            MBFrameworkEstacionamento.getInstance(requireContext()).getPlaca(),
                            ticket.promotion != null ?
                                    PromocaoWPSFormatter.formatarIdPromocao(ticket.promotion, new StringBuilder(""))
                                    : null);
                    // Metrics for this case carry the server message when it is non-empty, else
                    // the formatted details.
                    if (MBFrameworkEstacionamento.getInstance(requireContext()).getTrackingId() != null) {
                        if (!MBFrameworkEstacionamento.getInstance(requireContext()).getTrackingId().isEmpty()) {
                            if (!request.error.getMensagem().equalsIgnoreCase("")) {
                                detalhes = request.error.getMensagem();
                            }
                            MetricsRequest metrics =
                                    new MetricsRequest(requireContext(), request, "consulta_ticket"
                                            , MBFrameworkEstacionamento.getInstance(requireContext()).getCodigoCliente(),
                                    ticket.ticketNumber);
                            metrics.hasError = true;
                            metrics.labelError = detalhes;
                            metrics.execute();
                        }
                    }
                    notifyWpsError(ticket, detalhes);
                    // The not-found case ends here, so the generic message and events below are
                    // not also produced.
                    return;
                }
            } else {
                ticket = ((TicketValidacaoRequest) request).ticket;
                MBFrameworkEstacionamento.getInstance(requireContext()).setPlaca(ticket.plate);
            }
            // Code -1003 means the coupon's discount could not be applied; the flag is set before
            // retrying so the retry is sent without the promotion.
            if (request.error.codigo == -1003) {
                erroAoAplicarDesconto = true;
                mensagemErroDesconto = request.error.getMensagem();

                EventTracker.trackPaymentEvent(requireContext(),
                        EventTracker.buildConsultItemConcludedDetailedEvent(R.string.mb_fb_cat_estacionamento,
                                requireContext(), ticket.ticketNumber,
                                ticket.promotion != null ? String.valueOf(ticket.promotion.getIdPromocao()) : null,
                                MBFrameworkEstacionamento.getInstance(requireContext()).getCupomEstacionamentoWPSAplicado() != null ? MBFrameworkEstacionamento.getInstance(requireContext()).getCupomEstacionamentoWPSAplicado().getIdCupom() : null,
                                MBFrameworkEstacionamento.getInstance(requireContext()).getPlaca(),
                                getString(MBFrameworkEstacionamento.getInstance(requireContext()).consultaPlacaManual() ?
                                        R.string.mb_fb_nao :
                                        R.string.mb_fb_sim),
                                false).withMessage(request.error.getMensagem()));

                EstacionamentoAnalytics.trackEventWithDetails(requireContext(), getString(R.string.mb_ga_estacionamento),
                        errorEventId, request.error.getMensagem(), ticket.ticketNumber + "",
                        getString(
                                MBFrameworkEstacionamento.getInstance(requireContext()).consultaPlacaManual() ? R.string.mb_fb_nao : R.string.mb_fb_sim),
                        MBFrameworkEstacionamento.getInstance(requireContext()).getPlaca(),
                        ticket.promotion != null ?
                                PromocaoWPSFormatter.formatarIdPromocao(ticket.promotion, new StringBuilder(""))
                                : null);

                // Retry the lookup without the coupon's promotion
                consultarTicket(placaConsulta);
                // The retry above has just created a new request, so this check passes whenever
                // that retry got past validation; the metrics report the original failure.
                if (ticketConnection != null || placaConnection != null) {
                    if (MBFrameworkEstacionamento.getInstance(requireContext()).getTrackingId() != null) {
                        if (!MBFrameworkEstacionamento.getInstance(requireContext()).getTrackingId().isEmpty()) {
                            MetricsRequest metrics = new MetricsRequest(requireContext(), request, "consulta_ticket"
                                    , MBFrameworkEstacionamento.getInstance(requireContext()).getCodigoCliente(),
                                    ticket.ticketNumber + "");
                            metrics.hasError = true;
                            metrics.labelError = mensagem;
                            metrics.execute();
                        }
                    }
                }
                // The host is told about the discount error even though a retry without the
                // discount is under way.
                notifyWpsError(ticket, mensagemErroDesconto);
                return;
            }

            // The server message replaces the default connection text unless the code is -500; for
            // example code -500 with a non-empty message still shows the default text.
            if (!request.error.getMensagem().isEmpty() && request.error.codigo != -500) {
                mensagem = request.error.getMensagem();
            }
            if (request.error.codigo == -422) {
                errorEventId = getString(R.string.mb_ga_erro_ao_consultar_ticket);
            }
            // For -400 a coupon error text wins when a coupon is applied; without one the server
            // message is used, or the generic unexpected-error text when that message is empty.
            if (request.error.codigo == -400) {
                if (MBFrameworkEstacionamento.getInstance(requireContext()).getCupomEstacionamentoWPSAplicado() != null) {
                    mensagem = getString(R.string.mb_erro_conexao_aplicar_cupom);
                } else {
                    mensagem = getString(R.string.mb_erro_conexao_inesperado);
                    if (!request.error.getMensagem().isEmpty()) {
                        mensagem = request.error.getMensagem();
                    }
                }
            }
            // Failure metrics use the same tracking-id rule as success and label the error with
            // the message chosen above.
            if (ticketConnection != null || placaConnection != null) {
                if (MBFrameworkEstacionamento.getInstance(requireContext()).getTrackingId() != null) {
                    if (!MBFrameworkEstacionamento.getInstance(requireContext()).getTrackingId().isEmpty()) {
                        MetricsRequest metrics = new MetricsRequest(requireContext(), request, "consulta_ticket"
                                , MBFrameworkEstacionamento.getInstance(requireContext()).getCodigoCliente(),
                                ticket.ticketNumber);
                        metrics.hasError = true;
                        metrics.labelError = mensagem;
                        metrics.execute();
                    }
                }
            }
            // The user sees the chosen message, while the analytics event below records the raw
            // server message.
            mostrarAviso(mensagem);
            EventTracker.trackPaymentEvent(requireContext(),
                    EventTracker.buildConsultItemConcludedDetailedEvent(R.string.mb_fb_cat_estacionamento, requireContext(),
                            ticket.ticketNumber,
                            ticket.promotion != null ? String.valueOf(ticket.promotion.getIdPromocao()) : null,
                            MBFrameworkEstacionamento.getInstance(requireContext()).getCupomEstacionamentoWPSAplicado() != null ? MBFrameworkEstacionamento.getInstance(requireContext()).getCupomEstacionamentoWPSAplicado().getIdCupom() : null,
                            MBFrameworkEstacionamento.getInstance(requireContext()).getPlaca(),
                            getString(MBFrameworkEstacionamento.getInstance(requireContext()).consultaPlacaManual() ?
                                    R.string.mb_fb_nao :
                                    R.string.mb_fb_sim),
                            false).withMessage(mensagem));
            EstacionamentoAnalytics.trackEventWithDetails(requireContext(), getString(R.string.mb_ga_estacionamento),
                    errorEventId, request.error.getMensagem(), ticket.ticketNumber + "",
                    getString(
                            MBFrameworkEstacionamento.getInstance(requireContext()).consultaPlacaManual() ? R.string.mb_fb_nao : R.string.mb_fb_sim),
                    MBFrameworkEstacionamento.getInstance(requireContext()).getPlaca(),
                    ticket.promotion != null ?
                            PromocaoWPSFormatter.formatarIdPromocao(ticket.promotion, new StringBuilder(""))
                            : null);
            // The host listener receives no message for this generic failure.
            notifyWpsError(ticket, null);
        }
    }

}
