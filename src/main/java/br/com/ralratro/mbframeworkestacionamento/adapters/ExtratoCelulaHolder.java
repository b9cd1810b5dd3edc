/*
 * Holds the exit date and amount text views of an extract cell. They are found once in the
 * inflated view so that rebinding a recycled cell skips the lookup.
 */
package br.com.ralratro.mbframeworkestacionamento.adapters;

import android.view.View;
import android.widget.TextView;

import br.com.ralratro.mbframeworkestacionamento.R;

public final class ExtratoCelulaHolder {

    public final TextView dataSaida;
    public final TextView tarifa;

    public ExtratoCelulaHolder(View parent) {
        dataSaida = parent.findViewById(R.id.extrato_lista_celula_data_saida);
        tarifa = parent.findViewById(R.id.extrato_lista_celula_tarifa);
    }
}
