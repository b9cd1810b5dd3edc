/*
 * Shared base for card-payment screens. It binds the form views in onCreate, fills a brand picker,
 * validates the typed card and reports payment metrics, while subclasses supply the layout, the
 * brand list, the ticket id and any extra checks. validarDados collects every failing rule into
 * mensagemErro as newline-separated messages and returns true when any rule failed. It calls the
 * subclass hook validarOutrosCampos midway and runs the document check last. The expiry field
 * opens a month/year picker through exibirDialogoValidade, and the saved card can be deleted after
 * a confirmation dialog.
 */
package br.com.ralratro.mbframeworkestacionamento;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import br.com.ralratro.mbframeworkestacionamento.conexao.ApiRequest;
import br.com.ralratro.mbframeworkestacionamento.conexao.MetricsRequest;
import br.com.ralratro.mbframeworkestacionamento.util.DocumentUtils;
import br.com.ralratro.mbframeworkestacionamento.util.EstacionamentoAnalytics;

/**
 * Permite abstrair boa parte do comportamento comum do MBFramework na parte de pagamento
 *
 * Tem os seguintes métodos abstratos que
 * a activity que utilizar como base, deve implementar
 * getLayoutId() - Precisa retornar o layout da Activity necessário
 * exigeCodigoSeguranca
 * getBandeirasDisponiveis
 * getIdTicket - Precisa recuperar o id do ticket que está sendo processado
 * atualizarFormulario
 * validarOutrosCampos
 */
public abstract class PagamentoCartaoBaseActivity extends BaseActivity implements ValidadeCartaoDialogListener {

    /**
     * This class only binds these containers in onCreate and never changes their visibility.
     */
    public LinearLayout layoutFormulario;
    public LinearLayout layoutErros;
    public LinearLayout layoutCartaoSalvo;
    public LinearLayout layoutSemCartao;
    public TextView textoErros;
    public TextView textoNumeroTicket;
    public TextView textoEntradaTicket;
    public EditText editNumeroMascarado;
    public AutoCompleteTextView editBandeira;

    public EditText editNumeroCartao;
    public EditText editNomeImpresso;
    public EditText editDocumento;
    public EditText editValidade;
    public EditText editCodigoSeguranca;

    public CheckBox checkGuardarCartao;

    /**
     * Accumulated validation text. A newline is added before each message except the first, so the
     * result has no leading or trailing line break.
     */
    public String mensagemErro;

    public ProgressDialog progressDialog;

    /**
     * Asks for confirmation before deleting the saved card. The dialog cannot be dismissed with
     * back, so the user must pick yes, which runs AcaoDialogoClickListener on this activity, or
     * no, which does nothing.
     */
    public void apagarCartao(View view) {
        new AlertDialog.Builder(this)
            .setTitle(R.string.mb_titulo_confirmar_apagar)
            .setMessage(R.string.mb_mensagem_confirmar_apagar)
            .setCancelable(false)
            .setPositiveButton(R.string.mb_sim, new AcaoDialogoClickListener(this))
            .setNegativeButton(R.string.mb_nao, new NoOpDialogClickListener())
            .show();
    }

    /**
     * Returns true when at least one rule failed and false when the form is valid. mensagemErro is
     * reset first so that messages from an earlier call never carry over.
     */
    public final boolean validarDados() {

        mensagemErro = "";

        boolean hasErros = false;

        // The number is checked by character count only: empty gives the empty message, 1 to 12
        // characters give the invalid message, and 13 or more pass.
        if (editNumeroCartao.length() == 0) {
            mensagemErro = getString(R.string.mb_numero_cartao_vazio);
            hasErros = true;
        } else if (editNumeroCartao.length() < 13) {
            mensagemErro = getString(R.string.mb_erro_numero_cartao_invalido);
            hasErros = true;
        }

        // Empty brand text fails. This includes picking the first suggestion, because
        // configurarBandeiras clears the field in that case.
        if (getBandeira().isEmpty()) {
            if (!mensagemErro.equalsIgnoreCase("")) {
                mensagemErro += "\n";
            }
            mensagemErro +=  getString(R.string.mb_bandeira_vazia);
            hasErros = true;
        }

        if (editValidade.length() == 0) {
            if (!mensagemErro.equalsIgnoreCase("")) {
                mensagemErro += "\n";
            }
            mensagemErro += getString(R.string.mb_validade_vazio);
            hasErros = true;
        } else {
            // Non-lenient MM/yyyy rejects months outside 01 to 12. A month of 13 therefore throws
            // ParseException and is reported as mb_validade_invalida instead of rolling into the
            // next year.
            DateFormat format = new SimpleDateFormat("MM/yyyy");
            format.setLenient(false);
            try {
                Date validade = format.parse(editValidade.getText().toString());

                Calendar cal = Calendar.getInstance();
                cal.setTime(validade);
                int month = cal.get(Calendar.MONTH);

                // The parsed expiry is the first day of its month. A card expiring in the current
                // month is already before now, but neither its year nor its month is lower, so it
                // passes. A past date with an earlier year fails. A date that is not before now
                // always passes.
                if (validade.before(new Date()) && (cal.get(Calendar.YEAR) < Calendar.getInstance().get(Calendar.YEAR)
                        || month < (Calendar.getInstance().get(Calendar.MONTH)))) {
                    if (!mensagemErro.equalsIgnoreCase("")) {
                        mensagemErro += "\n";
                    }
                    mensagemErro += getString(R.string.mb_validade_invalida_menor_atual);
                    hasErros = true;
                }
            } catch (ParseException e) {
                if (!mensagemErro.equalsIgnoreCase("")) {
                    mensagemErro += "\n";
                }
                mensagemErro += getString(R.string.mb_validade_invalida);
                hasErros = true;
            }

        }

        // Security-code rules run only when the subclass asks for them. Amex, matched ignoring
        // case, needs at least 4 characters and any other brand needs exactly 3, so '1234' on a
        // non-Amex brand is rejected.
        if (exigeCodigoSeguranca()) {
            if (editCodigoSeguranca.length() == 0) {
                if (!mensagemErro.equalsIgnoreCase("")) {
                    mensagemErro += "\n";
                }
                mensagemErro += getString(R.string.mb_cod_seguranca_vazio);
                hasErros = true;
            } else { // Validação do codigo de segurança
                if ("Amex".equalsIgnoreCase(getBandeira())) {
                    if (editCodigoSeguranca.length() < 4) {
                        if (!mensagemErro.equalsIgnoreCase("")) {
                            mensagemErro += "\n";
                        }
                        mensagemErro += getString(R.string.mb_cod_seguranca_invalido);
                        hasErros = true;
                    }
                } else if (editCodigoSeguranca.length() != 3) {
                    if (!mensagemErro.equalsIgnoreCase("")) {
                        mensagemErro += "\n";
                    }
                    mensagemErro += getString(R.string.mb_cod_seguranca_invalido);
                    hasErros = true;
                }
            }
        }

        // Chama a validação implementada nas classes derivadas
        String mensagemAntes = mensagemErro;
        validarOutrosCampos();
        // Subclasses report problems only by changing mensagemErro. If the text is unchanged after
        // the hook, nothing is flagged.
        if (!mensagemAntes.equals(mensagemErro)) {
            hasErros = true;
        }

        // The printed name must be non-empty and contain only unaccented ASCII letters and spaces.
        // A name with 'é' or a hyphen is rejected with the special-characters message.
        if (editNomeImpresso.getText().length() == 0) {
            if (!mensagemErro.equalsIgnoreCase("")) {
                mensagemErro += "\n";
            }
            mensagemErro += (getString(R.string.mb_nome_impresso_invalido));
            hasErros = true;
        } else if (!editNomeImpresso.getText().toString().matches("[a-zA-Z ]*")) {
            if (!mensagemErro.equalsIgnoreCase("")) {
                mensagemErro += "\n";
            }
            mensagemErro += getString(R.string.mb_nome_impresso_invalido_caracteres_especiais);
            hasErros = true;
        }

        // The document check runs last and appends its own message; an empty document field is
        // accepted.
        if (validarDocumento(editDocumento)) {
            hasErros = true;
        }

        return hasErros;
    }

    public final String getBandeira() {
        return editBandeira.getText().toString();
    }

    /**
     * Fills the brand dropdown from getBandeirasDisponiveis. Choosing position 0 clears the field
     * instead of keeping that entry's text, so getBandeira then returns empty.
     */
    public final void configurarBandeiras() {
        ArrayAdapter<String> adapter = new ArrayAdapter<>(this, R.layout.mb_lista_item, getBandeirasDisponiveis());

        editBandeira.setAdapter(adapter);
        editBandeira.setOnItemClickListener((parent, view, position, id) -> {
            if (position == 0) {
                setBandeira(null);
            }
        });
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The layout must be set before any of the findViewById calls below, which read views from
        // the subclass layout.
        setContentView(getLayoutId());

        setupToolbar(R.string.mb_actionbar_pagamento);

        editValidade = findViewById(R.id.pagamento_validade_cartao);
        
        layoutFormulario = findViewById(R.id.pagamento_formulario);
        layoutErros = findViewById(R.id.pagamento_layout_erros);
        layoutCartaoSalvo = findViewById(R.id.pagamento_layout_cartao_salvo);
        layoutSemCartao = findViewById(R.id.pagamento_layout_sem_cartao);
        
        checkGuardarCartao = findViewById(R.id.pagamento_guardar_cartao_check);
        textoErros = findViewById(R.id.pagamento_texto_erros);
        
        editNomeImpresso = findViewById(R.id.pagamento_nome_cartao);
        editDocumento = findViewById(R.id.pagamento_documento_cartao);
        editNumeroMascarado = findViewById(R.id.pagamento_numero_cartao_mascarado);
        
        textoNumeroTicket = findViewById(R.id.pagamento_numero_ticket);
        textoEntradaTicket = findViewById(R.id.pagamento_entrada_ticket);
        TextView textoTarifaTicket = findViewById(R.id.pagamento_tarifa_ticket);
        
        editBandeira = findViewById(R.id.pagamento_bandeira_cartao);
        editBandeira.setOnFocusChangeListener(new HideKeyboardOnFocusListener(this));
        editBandeira.addTextChangedListener(new ClearTextWatcher(this));

        editNumeroCartao = findViewById(R.id.pagamento_numero_cartao);
        editNumeroCartao.clearFocus();
        editNumeroCartao.addTextChangedListener(new CardNumberWatcher2(this));

        editCodigoSeguranca = findViewById(R.id.pagamento_codigo_cartao);
        editCodigoSeguranca.addTextChangedListener(new CardNumberWatcher(this));
    }

    @Override
    public final void onResume() {
        super.onResume();
        EstacionamentoAnalytics.trackScreenView(this,
                getString(R.string.mb_ga_pagar_estacionamento),
                getIdTicket() + "",
                MBFrameworkEstacionamento.getInstance(this).getPlaca()
        );
        br.com.ralratro.mbframeworkestacionamento.util.EventTracker.trackScreen(this, getString(R.string.mb_fb_sw_pagar_estacionamento));
        // The expiry click listener is attached on every resume and replaces the previous one; the
        // screen-view events are sent just before it.
        editValidade.setOnClickListener(new ActionClickListener(this));
    }

    /**
     * Atribui a bandeira ao campo sem filtrar as sugestões
     */
    public void setBandeira(String bandeira) {
        editBandeira.setText(bandeira, false);
    }

    /**
     * Returns true on error. An empty field passes, text that is valid as either a CPF or a CNPJ
     * passes, and anything else appends mb_cpf_cnpj_invalido. mensagemErro is set to empty if it
     * is null, because this can be called before validarDados has ever run.
     */
    public final boolean validarDocumento(EditText editDocumento) {
        if (mensagemErro == null) {
            mensagemErro = "";
        }
        if (editDocumento.length() != 0 &&
                (!DocumentUtils.isValidCpf(editDocumento.getText().toString())
                    && !DocumentUtils.isValidCnpj(editDocumento.getText().toString()))) {
            if (!mensagemErro.equalsIgnoreCase("")) {
                mensagemErro += "\n";
            }
            mensagemErro += getString(R.string.mb_cpf_cnpj_invalido);
            return true;
        }
        return false;
    }

    /**
     * Envia a métrica do pagamento do ticket, anexando o erro e a resposta da requisição
     * quando houver erro
     */
    public final void enviarPagamentoTicket(ApiRequest request, boolean hasError, String labelError, String redirecionamento) {
        // A null request sends nothing. The error fields, including the raw response body, are
        // filled only when hasError is true.
        if (request != null) {
            MetricsRequest metricsRequest = new MetricsRequest(this,
                    request, "pagamento_ticket", redirecionamento, getIdTicket());
            if(hasError) {
                metricsRequest.hasError = hasError;
                metricsRequest.labelError = labelError;
                metricsRequest.responseBody2 = request.getResponseBody();
            }
            metricsRequest.execute();
        }
    }

    /*
    Esconde o teclado e abre o seletor de validade do cartão com a validade atual do campo
     */
    public static void exibirDialogoValidade(PagamentoCartaoBaseActivity activity) {
        // The keyboard is hidden through the expiry field's window token, and the field's current
        // text goes into the fragment arguments under the key 'validade'.
        InputMethodManager inputMethodManager = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        inputMethodManager.hideSoftInputFromWindow(activity.editValidade.getWindowToken(), 0);
        DialogFragment dialogFragment = new ValidadeCartaoDialogFragment();
        Bundle bundle = new Bundle();
        bundle.putString("validade", activity.editValidade.getText().toString());
        dialogFragment.setArguments(bundle);
        dialogFragment.show(activity.getSupportFragmentManager(), "ValidadeCartaoDialogFragment");
    }

    public abstract void atualizarFormulario();
    public abstract boolean exigeCodigoSeguranca();
    public abstract void validarOutrosCampos();
    public abstract String[] getBandeirasDisponiveis();
    public abstract int getLayoutId();
    /**
     * The ticket id is used as the screen-view label in onResume and as the metrics id in
     * enviarPagamentoTicket.
     */
    public abstract String getIdTicket();
}
