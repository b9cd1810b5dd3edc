/*
 * Holds the date and amount text views of a history cell. It looks up the same two ids as the
 * other extract holders, so it fits any layout that defines them.
 */
package br.com.ralratro.mbframeworkestacionamento.adapters;

import android.view.View;
import android.widget.TextView;

import br.com.ralratro.mbframeworkestacionamento.R;

public final class ExtratoCelulaTarifaHolder {
    public final TextView dataSaida;
    public final TextView tarifa;

    public ExtratoCelulaTarifaHolder(View parent) {
        dataSaida = parent.findViewById(R.id.extrato_lista_celula_data_saida);
        tarifa = parent.findViewById(R.id.extrato_lista_celula_tarifa);
    }
}
