/*
 * Lists payment records as cells showing a formatted exit date and the amount paid. Recycled cells
 * are reused through their tagged holder. Each position is used directly as the index into items
 * and as the item id.
 */
package br.com.ralratro.mbframeworkestacionamento.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import br.com.ralratro.mbframeworkestacionamento.R;
import br.com.ralratro.mbframeworkestacionamento.modelo.PermanenciaPagamento;
import br.com.ralratro.mbframeworkestacionamento.util.CurrencyFormatter;
import br.com.ralratro.mbframeworkestacionamento.util.DateUtils;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;

public final class ExtratoAdapter extends SelectableBaseAdapter {

    /**
     * Raw list: getView casts each element to PermanenciaPagamento, so any other element type
     * throws ClassCastException when its row is bound.
     */
    public final List items;
    public final LayoutInflater inflater;
    /**
     * Fixed at -1, which matches no position, so each cell gets the default background.
     */
    public final int selectedPosition;

    public ExtratoAdapter(Context context, ArrayList items) {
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
        ExtratoCelulaHolder holder;
        View inflatedView;

        if (convertView == null || convertView.getTag() == null) {
            inflatedView = inflater.inflate(R.layout.mb_extrato_celula, null);
            holder = new ExtratoCelulaHolder(inflatedView);
            inflatedView.setTag(holder);
        } else {
            inflatedView = convertView;
            holder = (ExtratoCelulaHolder) inflatedView.getTag();
        }

        //Load values to celda
        PermanenciaPagamento item = (PermanenciaPagamento) items.get(position);

        try {
            // registroDataHora is parsed as an ISO date. A ParseException blanks the text so a
            // recycled cell does not keep the previous row's date.
            holder.dataSaida.setText(DateUtils.formatIsoDate(item.registroDataHora));
        } catch (ParseException exception) {
            holder.dataSaida.setText("");
        }
        // valorPago is a string turned into a double, so "12.5" becomes 12.5 before currency
        // formatting. A null value throws NullPointerException and a non-numeric one
        // NumberFormatException; neither is caught in this method.
        holder.tarifa.setText(CurrencyFormatter.formatCurrency(Double.parseDouble(item.valorPago)));

        if (selectedPosition == position) {
            applySelectedBackground(inflatedView);
        } else {
            applyDefaultBackground(inflatedView);
        }

        return inflatedView;
    }
}
