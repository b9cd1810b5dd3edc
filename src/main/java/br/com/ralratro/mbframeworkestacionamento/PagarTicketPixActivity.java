/*
 * Base for the Pix payment screens. onCreate sets the Pix layout and toolbar and reads the
 * "abrirTransacaoPendente" extra into transacaoPendente, which defaults to false. Both the back
 * key and the toolbar up arrow call the subclass's confirmExit instead of leaving directly.
 */
package br.com.ralratro.mbframeworkestacionamento;

import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;

abstract public class PagarTicketPixActivity extends BaseActivity {
    public boolean transacaoPendente;
    public AlertDialog confirmDialog;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.mb_pagar_ticket_estacionamento_pix);

        setupToolbar(R.string.mb_actionbar_pagamento_pix);

        if (getIntent() != null) {
            Bundle intentExtra = getIntent().getExtras();
            if (intentExtra != null) {
                // transacaoPendente stays false when there is no intent or there are no extras.
                transacaoPendente = intentExtra.getBoolean("abrirTransacaoPendente", false);
            }
        }
    }

    abstract public void confirmExit();

    @Override
    public final void onDestroy() {
        // Dismisses the exit confirmation from confirmExit if it is still open when the activity
        // is destroyed.
        if (confirmDialog != null && confirmDialog.isShowing()) {
            confirmDialog.dismiss();
        }
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // Does not call super, so back never closes the screen without going through confirmExit.
        confirmExit();
    }

    /**
     * Método que troca a navegação do botão voltar da navBar pela confirmação de saída
     *
     * @return falso para que a navegação padrão não ocorra
     */
    @Override
    public boolean onSupportNavigateUp() {
        confirmExit();
        return false;
    }
}
