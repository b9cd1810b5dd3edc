/*
 * Empties the form's security-code field whenever the watched text changes, so a code typed for
 * one value does not remain after that value is edited.
 */
package br.com.ralratro.mbframeworkestacionamento;

import android.text.Editable;
import android.text.TextWatcher;

public final class ClearTextWatcher implements TextWatcher {
    public final PagamentoCartaoBaseActivity form;

    public ClearTextWatcher(PagamentoCartaoBaseActivity form) {
        this.form = form;
    }

    public final void onTextChanged(CharSequence s, int start, int before, int count) {
        form.editCodigoSeguranca.setText("");
    }

    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    public void afterTextChanged(Editable s) {
    }

}
