/*
 * Lists promotions as text-only cards that show just the title, with no image loading. A recycled
 * card is reused when its tag carries a holder. Otherwise the cell layout is inflated and a new
 * holder is attached as its tag.
 */
package br.com.ralratro.mbframeworkestacionamento.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import br.com.ralratro.mbframeworkestacionamento.R;
import br.com.ralratro.mbframeworkestacionamento.modelo.PromocaoEstacionamentoLinkc;

import java.util.ArrayList;
import java.util.List;

public final class PromocaoLinkcAdapter extends SelectableBaseAdapter {
    /**
     * Raw list: getView casts each element to PromocaoEstacionamentoLinkc, so any other element
     * type throws ClassCastException when its row is bound.
     */
    public final List items;
    public final LayoutInflater inflater;
    /**
     * Fixed at -1, which matches no position, so each card gets the default background.
     */
    public final int selectedPosition;

    public PromocaoLinkcAdapter(Context context, ArrayList<PromocaoEstacionamentoLinkc> items) {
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
    public View getView(int position,
                        View convertView,
                        ViewGroup parent) {
        // Inflate card's view and initialize view holder
        PromocaoLinkcViewHolder holder;
        View inflatedView;
        if (convertView == null || convertView.getTag() == null) {
            inflatedView = inflater.inflate(
                    R.layout.mb_lista_promocoes_estacionamento_linkc_celula,
                    null
            );
            holder = new PromocaoLinkcViewHolder(inflatedView);
            inflatedView.setTag(holder);
        } else {
            inflatedView = convertView;
            holder = (PromocaoLinkcViewHolder) inflatedView.getTag();
        }

        // Load values to card
        PromocaoEstacionamentoLinkc promocao = (PromocaoEstacionamentoLinkc) items.get(position);
        // Only the title is bound, so a recycled card needs no other reset.
        holder.titulo.setText(promocao.getTitulo());

        if (selectedPosition == position) {
            applySelectedBackground(inflatedView);
        } else {
            applyDefaultBackground(inflatedView);
        }
        return inflatedView;
    }
}
