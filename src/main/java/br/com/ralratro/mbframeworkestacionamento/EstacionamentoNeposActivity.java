/*
 * Adds the ticket lookup fragment on a fresh start and, when launched with extras, registers a
 * result launcher that can open the pending Pix payment at once. The Pix screen opens only on a
 * fresh start, so a rotation does not open it again.
 */
package br.com.ralratro.mbframeworkestacionamento;

import android.content.Intent;
import android.os.Bundle;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;

import br.com.ralratro.mbframeworkestacionamento.modelo.MediaValidation;

/**
 * Nepos host screen: holds ConsultaTicketFragment, or opens a pending Pix transaction passed as
 * "transacao_pix" with "abrirTransacaoPendente".
 */
public class EstacionamentoNeposActivity extends EstacionamentoActivity {

    public ActivityResultLauncher<Intent> launcherTransacaoPix;

    @Override
    public final void onCreate(Bundle instanciaSalva) {
        super.onCreate(instanciaSalva);

        if (instanciaSalva == null) {
            getSupportFragmentManager()
                    .beginTransaction()
                    .setReorderingAllowed(true)
                    .add(R.id.mb_estacionamento_container_frag, ConsultaTicketFragment.class, null)
                    .commit();
        }

        if (getIntent() != null && getIntent().getExtras() != null) {
            // Registered in onCreate, before the activity starts, as the Activity Result API
            // requires. It is skipped without extras, which leaves launcherTransacaoPix null.
            launcherTransacaoPix = registerForActivityResult(
                    new ActivityResultContracts.StartActivityForResult(), new EstacionamentoNeposResultCallback(this));

            MediaValidation transacaoPix = getIntent().getExtras().getParcelable("transacao_pix");

            // All three must hold. Example: the flag is true but there is no transacao_pix, so
            // only the lookup fragment is shown.
            if (instanciaSalva == null && getIntent().getExtras().getBoolean("abrirTransacaoPendente", false) && transacaoPix != null) {
                Intent intent = new Intent(this, PagarTicketPixNeposActivity.class);
                // putExtras(Intent) copies every extra, so the Pix screen also receives
                // transacao_pix and the flag.
                intent.putExtras(getIntent());
                launcherTransacaoPix.launch(intent);
            }
        }
    }
}
