package br.com.ralratro.mbframeworkestacionamento;

import android.content.DialogInterface;

/**
 * The OK button ends the Linkc payment screen with result code 1, which is RESULT_FIRST_USER.
 */
public final class ErroConexaoOkListener implements DialogInterface.OnClickListener {
    public final ErroConexaoRunnable owner;

    public ErroConexaoOkListener(ErroConexaoRunnable owner) {
        this.owner = owner;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        owner.activity.setResult(1);
        owner.activity.finish();
    }
}
