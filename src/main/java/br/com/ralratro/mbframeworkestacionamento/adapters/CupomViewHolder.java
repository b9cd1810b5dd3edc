/*
 * Caches the four child views of a coupon cell, looked up once when the cell is inflated. Recycled
 * cells are then rebound without new findViewById calls, and an id absent from the layout leaves
 * its field null.
 */
package br.com.ralratro.mbframeworkestacionamento.adapters;

import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import br.com.ralratro.mbframeworkestacionamento.R;

public final class CupomViewHolder {
    public final ImageView imagem;
    public final TextView titulo;
    public final TextView expiraEm;
    public final Button botaoAdicionar;

    public CupomViewHolder(View parent) {
        this.imagem = parent.findViewById(R.id.imagem);
        this.titulo = parent.findViewById(R.id.titulo);
        this.expiraEm = parent.findViewById(R.id.expira_em);
        this.botaoAdicionar = parent.findViewById(R.id.bt_adicionar_cupom);
    }
}
