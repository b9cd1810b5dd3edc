/*
 * Launches ExibirSiteActivity with two extras: "url", from the promotion's getRegulamento, and
 * "titulo", from the terms action-bar string. It uses plain startActivity, so no result comes
 * back.
 */
package br.com.ralratro.mbframeworkestacionamento;

import android.content.Intent;
import android.view.View;

/**
 * Opens the promotion's terms page.
 */
public final class PromocaoWPSRegulamentoClickListener implements View.OnClickListener {
    public final PromocaoEstacionamentoWPSActivity activity;

    public PromocaoWPSRegulamentoClickListener(PromocaoEstacionamentoWPSActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        Intent intent = new Intent(activity, ExibirSiteActivity.class);
        intent.putExtra("url", activity.promocao.getRegulamento());
        intent.putExtra("titulo", activity.getString(R.string.mb_actionbar_regulamento));
        activity.startActivity(intent);
    }
}
