package br.com.ralratro.mbframeworkestacionamento.adapters;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import br.com.ralratro.mbframeworkestacionamento.R;

/**
 * Caches the image and title views of a promotion card. They are looked up once at inflation, so
 * the adapter and the image callback reuse them on every bind.
 */
public final class PromocaoViewHolder {
    public final ImageView imagem;
    public final TextView titulo;

    public PromocaoViewHolder(View parent) {
        this.imagem = parent.findViewById(R.id.imagem);
        this.titulo = parent.findViewById(R.id.titulo);
    }
}
