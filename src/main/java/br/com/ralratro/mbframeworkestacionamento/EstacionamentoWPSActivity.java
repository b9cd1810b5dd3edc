/*
 * Parking screen that puts TicketLookupFragment in its container on first creation. When the
 * intent asks for it, it also immediately launches PagarTicketPixWPSActivity for a pending Pix
 * transaction, with the result handled by EstacionamentoWPSResultCallback. The launcher is
 * registered only when the intent carries extras.
 */
package br.com.ralratro.mbframeworkestacionamento;

import android.content.Intent;
import android.os.Bundle;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;

import br.com.ralratro.mbframeworkestacionamento.modelo.PaymentOrder;

public class EstacionamentoWPSActivity extends EstacionamentoActivity {

    public ActivityResultLauncher<Intent> launcherTransacaoPix;

    @Override
    public final void onCreate(Bundle instanciaSalva) {
        super.onCreate(instanciaSalva);

        // instanciaSalva is null only on first creation. After recreation, the fragment manager
        // restores the fragment itself, and adding it again would create a duplicate.
        if (instanciaSalva == null) {
            getSupportFragmentManager()
                    .beginTransaction()
                    .setReorderingAllowed(true)
                    .add(R.id.mb_estacionamento_container_frag, TicketLookupFragment.class, null)
                    .commit();
        }

        if (getIntent() != null && getIntent().getExtras() != null) {
            // Registration happens in onCreate because result launchers must be registered before
            // the activity is started.
            launcherTransacaoPix = registerForActivityResult(
                    new ActivityResultContracts.StartActivityForResult(), new EstacionamentoWPSResultCallback(this));

            PaymentOrder transacaoPix = getIntent().getExtras().getParcelable("transacao_pix");

            // The instanciaSalva check keeps a recreation from launching the payment screen a
            // second time. putExtras copies every extra, transacao_pix included, onto the new
            // intent.
            if (instanciaSalva == null && getIntent().getExtras().getBoolean("abrirTransacaoPendente", false) && transacaoPix != null) {
                Intent intent = new Intent(this, PagarTicketPixWPSActivity.class);
                intent.putExtras(getIntent());
                launcherTransacaoPix.launch(intent);
            }
        }
    }
}
