/*
 * Picasso completion callback for a coupon card image. On success it gives the image the
 * MBImagemFundo background color; on error it restores the transparent background that getView
 * sets before each load.
 */
package br.com.ralratro.mbframeworkestacionamento.adapters;

import br.com.ralratro.mbframeworkestacionamento.R;

import com.squareup.picasso.Callback;

public final class CupomImagemCallback implements Callback {
    public final CupomAdapter adapter;
    public final CupomViewHolder holder;

    public CupomImagemCallback(CupomAdapter adapter, CupomViewHolder holder) {
        this.adapter = adapter;
        this.holder = holder;
    }

    @Override
    public void onSuccess() {
        holder.imagem.setBackgroundColor(adapter.context.getResources().
                getColor(R.color.MBImagemFundo, null));
    }

    @Override
    public void onError(Exception e) {
        holder.imagem.setBackgroundResource(android.R.color.transparent);
    }
}
