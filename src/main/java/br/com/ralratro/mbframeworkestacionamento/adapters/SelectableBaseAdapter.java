package br.com.ralratro.mbframeworkestacionamento.adapters;

import android.content.Context;
import android.view.View;
import android.widget.BaseAdapter;

import br.com.ralratro.mbframeworkestacionamento.R;

/**
 * Base for the list adapters that keeps their context and provides two row backgrounds: the
 * selection drawable for the chosen row and transparent for the others. Subclasses call one of the
 * two on every bind, so a recycled row never keeps the other state.
 */
public abstract class SelectableBaseAdapter extends BaseAdapter {
    public final Context context;

    public SelectableBaseAdapter(Context context) {
        this.context = context;
    }

    public final void applySelectedBackground(View view) {
        view.setBackground(context.getDrawable(R.drawable.mb_lista_selector_selecionado));
    }

    public final void applyDefaultBackground(View view) {
        view.setBackgroundColor(context.getResources().getColor(android.R.color.transparent, null));
    }
}
