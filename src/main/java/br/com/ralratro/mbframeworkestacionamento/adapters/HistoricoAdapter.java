/*
 * Binds parking payments to cells of the shared extract layout, showing each transaction date and
 * the amount paid converted from cents. Cells are recycled through the tagged holder. Each
 * position serves as both the list index and the item id.
 */
package br.com.ralratro.mbframeworkestacionamento.adapters;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import br.com.ralratro.mbframeworkestacionamento.R;
import br.com.ralratro.mbframeworkestacionamento.modelo.ParkingPayment;
import br.com.ralratro.mbframeworkestacionamento.util.CurrencyFormatter;
import br.com.ralratro.mbframeworkestacionamento.util.DateUtils;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;

public final class HistoricoAdapter extends SelectableBaseAdapter {
    /**
     * Raw list: getView casts each element to ParkingPayment, so any other element type throws
     * ClassCastException when its row is bound.
     */
    public final List items;
    public final LayoutInflater inflater;
    /**
     * Fixed at -1, which matches no position, so each cell gets the default background.
     */
    public final int selectedPosition;

    public HistoricoAdapter(Context context, ArrayList<ParkingPayment> items) {
        super(context);
        this.items = items;
        this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.selectedPosition = -1;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        //Inflate view and initialize view holder
        ExtratoCelulaTarifaHolder holder;
        View inflatedView;

        if (convertView == null || convertView.getTag() == null) {
            // Inflates the same cell layout as the extract and exemption lists, so all three
            // holders read the same two view ids.
            inflatedView = inflater.inflate(R.layout.mb_extrato_celula, null);
            holder = new ExtratoCelulaTarifaHolder(inflatedView);
            inflatedView.setTag(holder);
        } else {
            inflatedView = convertView;
            holder = (ExtratoCelulaTarifaHolder) inflatedView.getTag();
        }

        //Load values to celda
        ParkingPayment item = (ParkingPayment) items.get(position);
        // On a ParseException the error is logged and the date text is cleared.
        try {
            holder.dataSaida.setText(DateUtils.formatIsoDate(item.transactionDate));
        } catch (ParseException e) {
            Log.e("d", "getView: ", e);
            holder.dataSaida.setText("");
        }
        // Cents become units by dividing by 100.0, so 1250 gives 12.5. The String.valueOf and
        // parseDouble round trip yields the same double before it reaches the formatter.
        holder.tarifa.setText(CurrencyFormatter.formatCurrency(Double.parseDouble(String.valueOf(item.amountPaidCents / 100.0))));

        if (selectedPosition == position) {
            applySelectedBackground(inflatedView);
        } else {
            applyDefaultBackground(inflatedView);
        }

        return inflatedView;
    }
}
