/*
 * Hosts PagamentoPixFragment for a WPS Pix payment. When the intent carries a PaymentOrder under
 * "transacao_pix", the fragment receives it together with the "erroAoAplicarDesconto" flag. For a
 * pending transaction, back and up return the order with a null "recibo" and RESULT_CANCELED.
 * Otherwise they show a non-cancelable confirmation whose buttons go to
 * PagarTicketPixWPSSairListener and PagarTicketPixWPSNaoSairListener.
 */
package br.com.ralratro.mbframeworkestacionamento;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;

import androidx.fragment.app.Fragment;

import br.com.ralratro.mbframeworkestacionamento.modelo.PaymentOrder;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;

public class PagarTicketPixWPSActivity extends PagarTicketPixActivity {
    public PaymentOrder transacao;

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Fragment fragment = new PagamentoPixFragment();

        if (getIntent() != null) {
            Bundle intentExtra = getIntent().getExtras();

            // transacao is null when the extra is absent. aplicouDesconto comes from the
            // "erroAoAplicarDesconto" extra and defaults to false.
            transacao = intentExtra.getParcelable("transacao_pix");
            boolean aplicouDesconto = intentExtra.getBoolean("erroAoAplicarDesconto", false);

            // Somente passa os valores caso haja uma transacao
            if (transacao != null) {
                // Without a transaction the fragment is added with no arguments, so the discount
                // flag is not passed either.
                Bundle bundle = new Bundle();
                bundle.putParcelable("transacao_pix", transacao);
                bundle.putBoolean("erroAoAplicarDesconto", aplicouDesconto);
                fragment.setArguments(bundle);
            }
        }

        // Skipped on recreation because the fragment manager restores the fragment already in the
        // container.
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
            // Devolve a transacao pendente sem recibo
            Intent returnIntent = new Intent();
            // The cast selects the Parcelable overload of putExtra, since a bare null would be
            // ambiguous. The caller receives a "recibo" extra holding null.
            returnIntent.putExtra("recibo", (Parcelable) null);
            returnIntent.putExtra("transacao_pix", transacao);
            setResult(Activity.RESULT_CANCELED, returnIntent);
            finish();
        } else {
            confirmExit();
        }
    }

    @Override
    public final void confirmExit() {
        DialogInterface.OnClickListener sairAction = new PagarTicketPixWPSSairListener(this);
        DialogInterface.OnClickListener naoSairAction = new PagarTicketPixWPSNaoSairListener(this);

        // Stored in confirmDialog so the base onDestroy can dismiss it. It cannot be cancelled, so
        // the user has to choose sim or nao.
        confirmDialog = new MaterialAlertDialogBuilder(PagarTicketPixWPSActivity.this)
                .setTitle(R.string.mb_titulo_aviso_pagamento_nao_confirmado)
                .setMessage(R.string.mb_aviso_pagamento_nao_confirmado)
                .setCancelable(false)
                .setPositiveButton(R.string.mb_sim, sairAction)
                .setNegativeButton(R.string.mb_nao, naoSairAction)
                .create();

        confirmDialog.show();
    }


    @Override
    public final boolean onSupportNavigateUp() {
        if (transacaoPendente) {
            // Devolve a transacao pendente sem recibo
            Intent returnIntent = new Intent();
            returnIntent.putExtra("recibo", (Parcelable) null);
            returnIntent.putExtra("transacao_pix", transacao);
            setResult(Activity.RESULT_CANCELED, returnIntent);
            finish();
        } else {
            confirmExit();
        }
        // Returning false keeps the default up navigation from running after this handling.
        return false;
    }
}
