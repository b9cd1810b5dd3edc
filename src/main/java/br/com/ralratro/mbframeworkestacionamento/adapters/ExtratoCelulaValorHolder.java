/*
 * Holds the date and amount text views of an exemption cell. It looks up the same two ids as the
 * other extract holders, so it works with the shared extract cell layout.
 */
package br.com.ralratro.mbframeworkestacionamento.adapters;

import android.view.View;
import android.widget.TextView;

import br.com.ralratro.mbframeworkestacionamento.R;

public final class ExtratoCelulaValorHolder {
    public final TextView dataSaida;
    public final TextView tarifa;

    public ExtratoCelulaValorHolder(View parent) {
        dataSaida = parent.findViewById(R.id.extrato_lista_celula_data_saida);
        tarifa = parent.findViewById(R.id.extrato_lista_celula_tarifa);
    }
}
