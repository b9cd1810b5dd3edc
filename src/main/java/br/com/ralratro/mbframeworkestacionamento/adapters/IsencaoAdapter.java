/*
 * Lists parking tickets in extract-style cells with the ticket date and the amount charged. A
 * ticket marked as a small-value exemption shows zero. Cells are recycled through the tagged
 * holder, and each position is both the list index and the item id.
 */
package br.com.ralratro.mbframeworkestacionamento.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import br.com.ralratro.mbframeworkestacionamento.R;
import br.com.ralratro.mbframeworkestacionamento.modelo.ParkingTicket;
import br.com.ralratro.mbframeworkestacionamento.util.CurrencyFormatter;
import br.com.ralratro.mbframeworkestacionamento.util.DateUtils;

import java.util.ArrayList;
import java.util.List;

public final class IsencaoAdapter extends SelectableBaseAdapter {

    /**
     * Raw list: getView casts each element to ParkingTicket, so any other element type throws
     * ClassCastException when its row is bound.
     */
    public final List items;
    public final LayoutInflater inflater;
    /**
     * Fixed at -1, which matches no position, so each cell gets the default background.
     */
    public final int selectedPosition;

    public IsencaoAdapter(Context context, ArrayList<ParkingTicket> items) {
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
        ExtratoCelulaValorHolder holder;
        View inflatedView;

        if (convertView == null || convertView.getTag() == null) {
            inflatedView = inflater.inflate(R.layout.mb_extrato_celula, null);
            holder = new ExtratoCelulaValorHolder(inflatedView);
            inflatedView.setTag(holder);
        } else {
            inflatedView = convertView;
            holder = (ExtratoCelulaValorHolder) inflatedView.getTag();
        }

        //Load values to celda
        ParkingTicket item = (ParkingTicket) items.get(position);
        // No try block surrounds this call, unlike the ISO date parsing in the other extract
        // adapters, so the text is whatever formatDate returns for ticketDate.
        holder.dataSaida.setText(DateUtils.formatDate(item.ticketDate));
        // freeField may be null. Only the exact, case-sensitive text "isento valor pequeno"
        // shows a zero amount, whatever amountPaid holds.
        if ("isento valor pequeno".equals(item.freeField)) {
            holder.tarifa.setText(CurrencyFormatter.formatCurrency(0.00));
        } else {
            // amountPaid goes to the formatter as it is, with no cents-to-units division like the
            // history list.
            holder.tarifa.setText(CurrencyFormatter.formatCurrency(item.amountPaid));
        }

        if (selectedPosition == position) {
            applySelectedBackground(inflatedView);
        } else {
            applyDefaultBackground(inflatedView);
        }
        return inflatedView;
    }
}
