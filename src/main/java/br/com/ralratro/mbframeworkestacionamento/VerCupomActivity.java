/*
 * Fills a detail screen from the coupon passed in: title, description, an end date if it has one,
 * and an image if it has a URL. Picasso loads the image into the imagem view and hands progress to
 * CupomImageCallback. With no URL the whole image wrapper is hidden. The button returns the coupon
 * read in onCreate.
 */
package br.com.ralratro.mbframeworkestacionamento;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import br.com.ralratro.mbframeworkestacionamento.modelo.MBCupomEstacionamentoWPS;

/**
 * Coupon detail, opened from the coupon list (request 1001) with the extra "cupom". "Utilizar"
 * hands the same coupon back under "cupom" with RESULT_OK.
 */
public class VerCupomActivity extends BaseActivity {

    /**
     * Kept as a field so the button's lambda returns the same object that was read from the
     * intent.
     */
    public MBCupomEstacionamentoWPS cupom;

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.mb_ver_cupom_estacionamento);
        setupToolbar(R.string.mb_actionbar_cupons);

        // The extra is required: without it, the getTitulo call below throws NullPointerException.
        cupom = getIntent().getParcelableExtra("cupom");

        ((TextView) findViewById(R.id.titulo)).setText(cupom.getTitulo());
        ((TextView) findViewById(R.id.cupom_estacionamento_descricao)).setText(cupom.getDescricao());
        // With no end date, the expira_em text keeps whatever the layout gives it.
        if (cupom.getDataFim() != null) {
            ((TextView) findViewById(R.id.expira_em)).setText(getString(R.string.mb_expira_em, cupom.getDataFim()));
        }

        ProgressBar progressBar = findViewById(R.id.cupom_estacionamento_imagem_progress);
        // A null URL and an empty URL both lead to hiding the image wrapper.
        if (cupom.getUrlImagem() != null && !cupom.getUrlImagem().isEmpty()) {
            ImageView imagem = findViewById(R.id.imagem);
            // If loading fails, Picasso puts a transparent color in the view; CupomImageCallback
            // gets the progress bar for both outcomes.
            Picasso.get().load(Uri.parse(cupom.getUrlImagem())).error(android.R.color.transparent)
                    .into(imagem, new CupomImageCallback(this, progressBar));
        } else {
            findViewById(R.id.cupom_estacionamento_wrapper_img).setVisibility(View.GONE);
        }

        findViewById(R.id.bt_adicionar_cupom).setOnClickListener(v -> {
            Intent returnIntent = new Intent();
            returnIntent.putExtra("cupom", cupom);
            // Only this path sets RESULT_OK; leaving with back gives the caller RESULT_CANCELED
            // and no coupon.
            setResult(Activity.RESULT_OK, returnIntent);
            finish();
        });
    }
}
