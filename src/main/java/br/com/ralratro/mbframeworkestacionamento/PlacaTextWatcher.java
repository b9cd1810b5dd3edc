/*
 * Formats the fragment's ticket input as the user types. Text whose first two characters are
 * letters is treated as a plate: punctuation is stripped, the mask is applied, and the fragment is
 * told to save the plate. Any other text just gets a 12-character limit. The formatando flag stops
 * the nested callback that setText triggers.
 */
package br.com.ralratro.mbframeworkestacionamento;

import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;

public final class PlacaTextWatcher implements TextWatcher {
  public final TicketLookupFragment fragment;

  public boolean formatando;

  public PlacaTextWatcher(TicketLookupFragment fragment) {
    this.fragment = fragment;
  }

  @Override
  public void beforeTextChanged(CharSequence s, int start, int count, int after) {

  }

  @Override
  public void onTextChanged(CharSequence s, int start, int before, int count) {
    // A count of 0 means characters were only removed, so deletions are never reformatted.
    if (formatando || count == 0) {
      return;
    }

    formatando = true;

    // Input starting with letters is treated as a plate and masked as ###-####
    if (s.length() > 2 && s.toString().substring(0, 2).matches("[a-zA-Z]+")) {
      // This branch needs at least three characters, so the first two typed letters still take the
      // 12-character branch.
      fragment.ticketInput.setFilters(new InputFilter[]{new InputFilter.LengthFilter(8), new InputFilter.AllCaps()});
      String d = s.toString();
      String novaPlacaSemCaracteres = d.replaceAll("[.]", "").replaceAll("[-]", "")
          .replaceAll("[/]", "").replaceAll("[(]", "")
          .replaceAll("[)]", "").replaceAll(" ", "");
      String mascara = "###-####";
      StringBuilder novaPlaca = new StringBuilder();
      int indiceMascara = 0;
      // Example: ABC1234 becomes ABC-1234. At mask index 3 the dash is appended and the index
      // moves past it before the fourth character is copied. At most seven input characters are
      // kept.
      for (int i = 0; i < novaPlacaSemCaracteres.length() && indiceMascara < mascara.length(); i++) {
        if (mascara.charAt(indiceMascara) == '-') {
          novaPlaca.append('-');
          indiceMascara++;
        }
        char p = novaPlacaSemCaracteres.charAt(i);
        novaPlaca.append(p);
        indiceMascara++;
      }
      String n = novaPlaca.toString();
      fragment.ticketInput.setText(n);
      fragment.ticketInput.setSelection(n.length());
      fragment.salvarPlacaAoConsultar = true;
    } else {
      fragment.ticketInput.setFilters(new InputFilter[]{new InputFilter.LengthFilter(12), new InputFilter.AllCaps()});
      fragment.salvarPlacaAoConsultar = false;
    }

    formatando = false;
  }

  @Override
  public void afterTextChanged(Editable s) {

  }
}
