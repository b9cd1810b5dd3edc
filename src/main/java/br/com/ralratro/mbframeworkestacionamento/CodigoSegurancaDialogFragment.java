/*
 * Dialog fragment that asks for a card security code, limited to four characters when the
 * "bandeira" argument is Amex (any letter case) and to three otherwise. onAttach requires the host
 * context to be a ResultCallback. onCreateDialog builds the view and its length filter, and
 * onResume then replaces the button handlers so that the positive button validates before the
 * dialog closes. On valid input the typed text goes into codigoDigitado and the fragment itself is
 * passed to onResult, so the host reads the code and bandeira from its public fields.
 */
package br.com.ralratro.mbframeworkestacionamento;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.InputFilter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.google.android.material.textfield.TextInputLayout;

public class CodigoSegurancaDialogFragment extends DialogFragment {

    public ResultCallback listener;
    public EditText campoCodigo;
    public String codigoDigitado, bandeira;
    public String mensagemErro;
    public View viewDialogo;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            // A host that is not a ResultCallback fails at attach time with a ClassCastException
            // whose message starts with the context's text.
            listener = (ResultCallback) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString() + " must implement ValidadeCartaoDialogListener");
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        builder.setTitle(getString(R.string.mb_codigo_seguranca_titulo));

        LayoutInflater inflater = getActivity().getLayoutInflater();
        viewDialogo = inflater.inflate(R.layout.mb_codigo_seguranca_cartao_dialog, null);

        campoCodigo = viewDialogo.findViewById(R.id.numero_codigo_seguranca);

        // Without arguments bandeira stays null, so the three-character branch and rule apply.
        if (getArguments() != null) {
            Bundle bundle = getArguments();
            bandeira = bundle.getString("bandeira");
        }

        if("Amex".equalsIgnoreCase(bandeira)) {
            campoCodigo.setFilters(new InputFilter[] {new InputFilter.LengthFilter(4)});
        }else {
            campoCodigo.setFilters(new InputFilter[] {new InputFilter.LengthFilter(3)});
        }

        // The empty positive handler is replaced in onResume, where getButton can return the
        // button because the dialog has already been created and shown.
        builder.setView(viewDialogo)
                .setPositiveButton(R.string.mb_ok, (dialog, id) -> {
                    //sobrecarrega pra evitar o fechamento do dialog no btn positivo.
                })
                .setNegativeButton(R.string.mb_cancelar, (dialog, which) -> getDialog().cancel());
        // Create the AlertDialog object and return it
        return builder.create();
    }

    @Override
    public void onResume() {
        super.onResume();
        AlertDialog dialog = (AlertDialog) getDialog();

        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);

        // Back press and outside touches cannot close the dialog, so only the two buttons can
        // dismiss it.
        dialog.setCancelable(false);
        // Obtem o botão
        Button btnOk = dialog.getButton(DialogInterface.BUTTON_POSITIVE);

        // Adiciona um listener aqui (Assim o Dialog não será fechado quando houver alguma pendência)
        btnOk.setOnClickListener(v -> {
            // Aqui sua validação
            if (validarCodigo()) {
                // validarCodigo returns true for invalid input, so this branch shows mensagemErro
                // on the layout and leaves the dialog open.
                TextInputLayout layoutCodigo = viewDialogo.findViewById(R.id.codigo_seguranca_layout);
                layoutCodigo.setErrorEnabled(true);
                layoutCodigo.setError(mensagemErro);
            } else {
                //preenche o objeto com os dados digitados
                codigoDigitado = campoCodigo.getText().toString();

                // The host is called before dismiss, while codigoDigitado already holds the typed
                // text.
                listener.onResult(this);

                InputMethodManager mgr = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                mgr.hideSoftInputFromWindow(v.getWindowToken(), 0);

                // Dismiss apenas quando estiver tudo certo
                getDialog().dismiss();
            }
        });

        // This replaces the builder's cancel handler: it hides the keyboard and dismisses without
        // calling the listener, so the host gets no result.
        Button btnCancelar = dialog.getButton(DialogInterface.BUTTON_NEGATIVE);
        btnCancelar.setOnClickListener(v -> {
            InputMethodManager mgr = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            mgr.hideSoftInputFromWindow(v.getWindowToken(), 0);
            getDialog().dismiss();
        });
    }

    /**
     * Returns true when the code is invalid and leaves the text in mensagemErro. Empty input gives
     * the empty-code message; Amex with 3 characters fails; any other brand needs exactly 3, so 2
     * fails. Because of the length filters, Amex never exceeds 4.
     */
    public boolean validarCodigo() {
        boolean invalido = false;
        mensagemErro = "";

        if (campoCodigo.length() == 0) {
            mensagemErro = getString(R.string.mb_cod_seguranca_vazio);
            invalido = true;
        } else if("Amex".equalsIgnoreCase(bandeira)) {
            if(campoCodigo.length() < 4){
                mensagemErro = getString(R.string.mb_cod_seguranca_invalido);
                invalido = true;
            }
        } else if(campoCodigo.length() != 3) {
            mensagemErro = getString(R.string.mb_cod_seguranca_invalido);
            invalido = true;
        }

        return invalido;
    }
}
