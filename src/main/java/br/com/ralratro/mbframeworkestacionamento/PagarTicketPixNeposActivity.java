/*
 * Hosts PagarTicketPixNeposFragment for a Nepos Pix payment and passes it the MediaValidation from
 * the "transacao_pix" extra when one is present. For a pending transaction, back and up return
 * that transaction to the caller with RESULT_CANCELED and close at once. Otherwise they open a
 * non-cancelable dialog whose yes and no buttons go to NeposConfirmListener and
 * NeposCancelListener.
 */
package br.com.ralratro.mbframeworkestacionamento;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.Fragment;

import br.com.ralratro.mbframeworkestacionamento.modelo.MediaValidation;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;

public class PagarTicketPixNeposActivity extends PagarTicketPixActivity {
    public MediaValidation transacao;

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Created on every onCreate, but added below only when there is no saved state.
        Fragment fragment = new PagarTicketPixNeposFragment();

        // Transacao Pendente
        if (getIntent() != null && getIntent().getExtras() != null && getIntent().getExtras().getParcelable("transacao_pix") != null) {
            // Set only when the extra holds a parcelable; otherwise the fragment gets no arguments
            // and transacao stays null.
            transacao = getIntent().getExtras().getParcelable("transacao_pix");

            Bundle bundle = new Bundle();
            bundle.putParcelable("transacao_pix", transacao);
            fragment.setArguments(bundle);
        }

        // On recreation the fragment manager restores the existing fragment, so adding another
        // here would put a duplicate in the container.
        if (savedInstanceState == null) {
            getSupportFragmentManager()
                    .beginTransaction()
                    .setReorderingAllowed(true)
                    .add(R.id.mb_estacionamento_pix_container_frag, fragment, null)
                    .commit();
        }
    }

    @Override
    public final void onBackPressed() {
        if (transacaoPendente) {
            // Transacao pendente: devolve a transacao sem pedir confirmacao
            Intent returnIntent = new Intent();
            // transacao is null here if the activity was opened without a "transacao_pix" extra.
            returnIntent.putExtra("transacao_pix", transacao);
            setResult(Activity.RESULT_CANCELED, returnIntent);
            finish();
        } else {
            confirmExit();
        }
    }

    @Override
    public final void confirmExit() {
        DialogInterface.OnClickListener confirmListener = new NeposConfirmListener(this);
        DialogInterface.OnClickListener cancelListener = new NeposCancelListener(this);

        // Kept in confirmDialog so the base onDestroy can dismiss it. setCancelable(false) makes
        // the user pick yes or no.
        confirmDialog = new MaterialAlertDialogBuilder(PagarTicketPixNeposActivity.this)
                .setTitle(R.string.mb_titulo_aviso_pagamento_nao_confirmado)
                .setMessage(R.string.mb_aviso_pagamento_nao_confirmado_nepos)
                .setCancelable(false)
                .setPositiveButton(R.string.mb_sim, confirmListener)
                .setNegativeButton(R.string.mb_nao, cancelListener)
                .create();
        confirmDialog.show();
    }

    @Override
    public final boolean onSupportNavigateUp() {
        if (transacaoPendente) {
            // Transacao pendente: devolve a transacao sem pedir confirmacao
            Intent returnIntent = new Intent();
            returnIntent.putExtra("transacao_pix", transacao);
            setResult(Activity.RESULT_CANCELED, returnIntent);
            finish();
        } else {
            confirmExit();
        }
        // Returning false stops the default up navigation from also running.
        return false;
    }
}
