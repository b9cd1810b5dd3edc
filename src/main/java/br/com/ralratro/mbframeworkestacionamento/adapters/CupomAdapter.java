/*
 * Feeds a list view with coupon cards. getView reuses a recycled cell when its tag holds a view
 * holder, or inflates a new one, then fills the image, title, expiry text and add button from the
 * coupon at that position. Images load asynchronously through Picasso, and a callback sets the
 * image background once loading ends. One click listener is shared by every card's button. The
 * coupon is stored as the button's tag so that listener can tell which coupon was tapped.
 */
package br.com.ralratro.mbframeworkestacionamento.adapters;

import android.content.Context;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.FragmentActivity;

import br.com.ralratro.mbframeworkestacionamento.R;
import br.com.ralratro.mbframeworkestacionamento.modelo.MBCupomEstacionamentoWPS;

import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;

public final class CupomAdapter extends SelectableBaseAdapter {
    /**
     * Raw list: getView casts each element to MBCupomEstacionamentoWPS, so any other element type
     * throws ClassCastException when its row is bound.
     */
    public final List items;
    public final LayoutInflater inflater;
    /**
     * Fixed at -1 in the constructor, which matches no position, so getView applies the default
     * background to every card.
     */
    public final int selectedPosition;
    /**
     * Set from outside after construction. getView binds whatever value it holds at that moment,
     * so changing it only reaches cards bound afterwards.
     */
    public View.OnClickListener clickListener;

    public CupomAdapter(FragmentActivity context, ArrayList<MBCupomEstacionamentoWPS> items) {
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
        CupomViewHolder holder;
        View inflatedView;
        // A view with no tag was not built by this path, so it is inflated anew instead of cast.
        // Storing the holder in the tag lets recycled cells skip the findViewById lookups.
        if (convertView == null || convertView.getTag() == null) {
            inflatedView = inflater.inflate(R.layout.mb_lista_cupons_estacionamento_celula, null);
            holder = new CupomViewHolder(inflatedView);
            inflatedView.setTag(holder);
        } else {
            inflatedView = convertView;
            holder = (CupomViewHolder) inflatedView.getTag();
        }

        // Load values to card
        MBCupomEstacionamentoWPS cupom = (MBCupomEstacionamentoWPS) items.get(position);

        // Reset image background in case the view is being recycled
        holder.imagem.setBackgroundResource(android.R.color.transparent);

        // Load image
        if (cupom.getUrlImagem() != null) {
            // Runs only for a non-null URL. Otherwise any pending request is cancelled and the
            // recycled image is cleared.
            Picasso.get().load(Uri.parse(cupom.getUrlImagem())).into(holder.imagem,
                    new CupomImagemCallback(this, holder));
        } else {
            Picasso.get().cancelRequest(holder.imagem);
            holder.imagem.setImageDrawable(null);
        }
        // Load title
        if (cupom.getTitulo() != null && !cupom.getTitulo().isEmpty()) {
            holder.titulo.setText(cupom.getTitulo());
        } else {
            // A null or empty title falls back to the default discount name string resource.
            holder.titulo.setText(context.getString(R.string.mb_nome_desconto_padrao));
        }

        // Load expire date
        if (cupom.getDataFim() == null || cupom.getDataFim().isEmpty()) {
            // A missing or empty end date hides the expiry line, and GONE also frees its space.
            // The else branch must set VISIBLE again, because a recycled card keeps the previous
            // row's visibility.
            holder.expiraEm.setVisibility(View.GONE);
        } else {
            // The end date is inserted into the mb_expira_em format string as it is, without
            // reformatting.
            holder.expiraEm.setText(context.getString(R.string.mb_expira_em, cupom.getDataFim()));
            holder.expiraEm.setVisibility(View.VISIBLE);
        }

        // Bind on click
        holder.botaoAdicionar.setOnClickListener(clickListener);
        // Bind interaction tag
        holder.botaoAdicionar.setTag(cupom);

        // Selection is checked on every bind so a recycled card never keeps another row's
        // background.
        if (selectedPosition == position) {
            applySelectedBackground(inflatedView);
        } else {
            applyDefaultBackground(inflatedView);
        }
        return inflatedView;
    }
}
