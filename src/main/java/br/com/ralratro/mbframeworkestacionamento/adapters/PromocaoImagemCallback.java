/*
 * Picasso completion callback for a promotion card image. On success it gives the image the
 * MBImagemFundo background color; on failure it restores transparency, so a failed load shows no
 * colored frame.
 */
package br.com.ralratro.mbframeworkestacionamento.adapters;

import br.com.ralratro.mbframeworkestacionamento.R;

import com.squareup.picasso.Callback;

public final class PromocaoImagemCallback implements Callback {
    public final PromocaoAdapter adapter;
    public final PromocaoViewHolder holder;

    public PromocaoImagemCallback(PromocaoAdapter adapter, PromocaoViewHolder holder) {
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
