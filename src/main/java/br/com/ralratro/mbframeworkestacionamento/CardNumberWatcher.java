package br.com.ralratro.mbframeworkestacionamento;

import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;

/**
 * Watches the security code field: its length is capped by the brand, 4 digits for Amex and 3 for
 * every other brand (the same rule validarDados checks).
 */
public final class CardNumberWatcher implements TextWatcher {
    public final PagamentoCartaoBaseActivity form;

    public CardNumberWatcher(PagamentoCartaoBaseActivity form) {
        this.form = form;
    }

    public final void onTextChanged(CharSequence s, int start, int before, int count) {
        int tamanho = "Amex".equalsIgnoreCase(form.getBandeira()) ? 4 : 3;
        form.editCodigoSeguranca.setFilters(new InputFilter[]{new InputFilter.LengthFilter(tamanho)});
    }

    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    public void afterTextChanged(Editable s) {
    }
}
