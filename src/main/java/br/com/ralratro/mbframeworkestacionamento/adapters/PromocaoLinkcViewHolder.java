package br.com.ralratro.mbframeworkestacionamento.adapters;

import android.view.View;
import android.widget.TextView;

import br.com.ralratro.mbframeworkestacionamento.R;

/**
 * Caches the title view of a text-only promotion cell so that rebinding a recycled cell needs no
 * new lookup.
 */
public final class PromocaoLinkcViewHolder {
    public final TextView titulo;

    public PromocaoLinkcViewHolder(View parent) {
        this.titulo = parent.findViewById(R.id.titulo);
    }
}
