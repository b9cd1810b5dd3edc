/*
 * Focus listener that hides the soft keyboard whenever the watched view gains focus. It uses the
 * host's InputMethodManager and the view's window token; losing focus does nothing.
 */
package br.com.ralratro.mbframeworkestacionamento;

import android.content.Context;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

public final class HideKeyboardOnFocusListener implements View.OnFocusChangeListener {
  public final PagamentoCartaoBaseActivity host;

  public HideKeyboardOnFocusListener(PagamentoCartaoBaseActivity host) {
    this.host = host;
  }

  @Override
  public void onFocusChange(View v, boolean hasFocus) {
    if (hasFocus) {
      InputMethodManager manager = (InputMethodManager) host.getSystemService(Context.INPUT_METHOD_SERVICE);
      manager.hideSoftInputFromWindow(v.getWindowToken(), 0);
    }
  }
}
