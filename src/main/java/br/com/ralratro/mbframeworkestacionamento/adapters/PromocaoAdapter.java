/*
 * Shows parking promotions as cards with a remote image and a title. getView reuses a recycled
 * card when its tag carries a holder, or inflates a new one. It then resets the image background
 * and starts a Picasso load whose callback sets the background when the load finishes. Last, it
 * sets the title.
 */
package br.com.ralratro.mbframeworkestacionamento.adapters;

import android.content.Context;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import br.com.ralratro.mbframeworkestacionamento.R;
import br.com.ralratro.mbframeworkestacionamento.modelo.PromocaoEstacionamentoWPS;

import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;

public final class PromocaoAdapter extends SelectableBaseAdapter {
    /**
     * Raw list: getView casts each element to PromocaoEstacionamentoWPS, so any other element type
     * throws ClassCastException when its row is bound.
     */
    public final List items;
    public final LayoutInflater inflater;
    /**
     * Fixed at -1, which matches no position, so each card gets the default background.
     */
    public final int selectedPosition;

    public PromocaoAdapter(Context context, ArrayList<PromocaoEstacionamentoWPS> items) {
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
        PromocaoViewHolder holder;
        View inflatedView;
        if (convertView == null || convertView.getTag() == null) {
            inflatedView = inflater.inflate(R.layout.mb_lista_promocoes_estacionamento_celula, null);
            holder = new PromocaoViewHolder(inflatedView);
            inflatedView.setTag(holder);
        } else {
            inflatedView = convertView;
            holder = (PromocaoViewHolder) inflatedView.getTag();
        }

        // Load values to card
        PromocaoEstacionamentoWPS promocao = (PromocaoEstacionamentoWPS) items.get(position);

        // Reset image background in case the view is being recycled
        holder.imagem.setBackgroundResource(android.R.color.transparent);
        // Load image
        Picasso.get().load(Uri.parse(promocao.getImagem())).into(holder.imagem,
                new PromocaoImagemCallback(this, holder));
        // Load title
        holder.titulo.setText(promocao.getTitulo());

        if (selectedPosition == position) {
            applySelectedBackground(inflatedView);
        } else {
            applyDefaultBackground(inflatedView);
        }
        return inflatedView;
    }
}
