/*
 * Identifies a card brand from the digits typed into the card-number field and passes it to the
 * form on each text change. Numbers of 13 to 16 characters go through an ordered chain of prefix
 * and length tests where the first match wins; outside that range the brand is cleared and the
 * length filter is left untouched.
 */
package br.com.ralratro.mbframeworkestacionamento;

import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;

import java.util.regex.Pattern;

public final class CardNumberWatcher2 implements TextWatcher {
    public final PagamentoCartaoBaseActivity form;

    public CardNumberWatcher2(PagamentoCartaoBaseActivity form) {
        this.form = form;
    }

    public final void onTextChanged(CharSequence s, int start, int before, int count) {
        String numero = s.toString();
        int length = numero.length();
        int lengthNome = 16;
        if (length >= 13 && length <= 16) {
            String nome = "Indeterminada";
            // Matches six-digit prefixes from the list followed by up to 10 digits, or four-digit
            // ones followed by up to 12. It is checked first, so a 16-digit number starting 5067
            // is Elo, not Aura.
            if (Pattern.compile("^((((636368)|(438935)|(504175)|(451416)|(636297)|(509040)|(509042)|(509043)|(509045)|(509046)|(509047)|(509048)|(509049)|(509050)|(509051)|(509052)|(509064)|(509066)|(509067)|(509068)|(509069)|(509074))\\d{0,10})|((5067)|(4576)|(4011))\\d{0,12})$")
                    .matcher(numero).find() && length == 16) {
                nome = "Elo";
            } else if (Pattern.compile("^(606282\\d{10}(\\d{3})?)|(3841\\d{15})$").matcher(numero).find()
                    && length == 16) {
                nome = "Hipercard";
            } else if (Pattern.compile("^((6011\\d{12})|(64[4-9]\\d{13})|(65\\d{14}))$").matcher(numero).find()
                    && length == 16) {
                nome = "Discover";
            } else if (numero.startsWith("4") && (length == 13 || length == 16)) {
                nome = "Visa";
            } else if (numero.startsWith("50") && length == 16) {
                nome = "Aura";
            } else if (numero.startsWith("5") && length == 16) {
                nome = "Mastercard";
            } else if ((numero.startsWith("34") || numero.startsWith("37")) && length == 15) {
                nome = "Amex";
                lengthNome = 15;
            } else if (numero.startsWith("35") && length == 16) {
                nome = "Jcb";
            } else if ((numero.startsWith("301")
                    || numero.startsWith("305")
                    || numero.startsWith("36")
                    || numero.startsWith("38"))
                    && (length == 14 || length == 16)) {
                nome = "Diners";
            }

            // The "Indeterminada" sentinel means no match and is sent as null.
            if (!nome.equalsIgnoreCase("Indeterminada")) {
                form.setBandeira(nome);
            } else {
                form.setBandeira(null);
            }
            // Replaces all filters on the field: after an Amex match, input is capped at 15, and
            // any other 13–16 length restores 16.
            InputFilter.LengthFilter filter = new InputFilter.LengthFilter(lengthNome);
            form.editNumeroCartao.setFilters(new InputFilter[]{filter});
        } else {
            form.setBandeira(null);
        }
    }

    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    public void afterTextChanged(Editable s) {
    }
}
