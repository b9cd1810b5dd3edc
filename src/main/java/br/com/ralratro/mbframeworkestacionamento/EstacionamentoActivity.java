/*
 * Abstract base for parking screens that sets the parking layout and toolbar title, and refreshes
 * the options menu on every resume.
 */
package br.com.ralratro.mbframeworkestacionamento;

import android.os.Bundle;

public abstract class EstacionamentoActivity extends BaseActivity {

    @Override
    public void onCreate(Bundle instanciaSalva) {
        super.onCreate(instanciaSalva);

        setContentView(R.layout.mb_estacionamento);

        setupToolbar(R.string.mb_actionbar_estacionamento);
    }

    @Override
    public final void onResume() {
        super.onResume();
        supportInvalidateOptionsMenu();
    }
}
