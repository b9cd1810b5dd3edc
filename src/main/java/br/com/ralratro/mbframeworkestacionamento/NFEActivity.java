package br.com.ralratro.mbframeworkestacionamento;

import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

import br.com.ralratro.mbframeworkestacionamento.util.EstacionamentoAnalytics;
import br.com.ralratro.mbframeworkestacionamento.util.EventTracker;

/**
 * Classe que exibe o NFE do ticket em uma Activity.
 * Caso a resposta de sucesso no pagamento do ticket retorne um NFE,
 * ele poderá ser exibido através desta classe
 *
 */
public class NFEActivity extends BaseActivity {

	@Override
	public final void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.mb_recibo_nfe);

		setupToolbar(R.string.mb_actionbar_nfe);

		Intent intent = getIntent();
		if(intent != null) {
			// Callers must pass the "nfe" extra. Without it this is null, and trim() below throws.
			String nfe = intent.getStringExtra("nfe");

			TextView nfeText = (TextView) findViewById(R.id.nfe);
			nfeText.setText(nfe.trim()); // Remove espaços em branco das extremidades
		}
	}

	@Override
	public final void onResume() {
		super.onResume();

		// Tracked on every resume, after super.onResume.
		EstacionamentoAnalytics.trackScreenView(this, getString(R.string.mb_ga_comprovante_estacionamento_nfe), null, null);
		EventTracker.trackScreen(this, getString(R.string.mb_fb_sw_comprovante_estacionamento_nfe_completa));
	}

}
