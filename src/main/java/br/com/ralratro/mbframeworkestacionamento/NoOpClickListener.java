/*
 * Dialog click handler whose onClick ignores its arguments and does nothing.
 */
package br.com.ralratro.mbframeworkestacionamento;

import android.content.DialogInterface;

public final class NoOpClickListener implements DialogInterface.OnClickListener {
    public NoOpClickListener() {
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int i) {
    }
}
