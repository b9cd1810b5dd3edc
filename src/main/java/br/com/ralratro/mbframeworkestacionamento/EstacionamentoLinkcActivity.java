/*
 * Adds EstacionamentoLinkcFragment to the shared container on a fresh start only, so a restored
 * screen keeps the fragment it already had.
 */
package br.com.ralratro.mbframeworkestacionamento;

import android.os.Bundle;

/**
 * Linkc host screen: holds EstacionamentoLinkcFragment.
 */
public class EstacionamentoLinkcActivity extends EstacionamentoActivity {

    @Override
    public final void onCreate(Bundle instanciaSalva) {
        super.onCreate(instanciaSalva);

        // A non-null bundle means the system is recreating the screen and has already restored the
        // fragment, so adding it again would stack a second copy.
        if (instanciaSalva == null) {
            getSupportFragmentManager()
                    .beginTransaction()
                    .setReorderingAllowed(true)
                    .add(R.id.mb_estacionamento_container_frag, EstacionamentoLinkcFragment.class, null)
                    .commit();
        }
    }
}
