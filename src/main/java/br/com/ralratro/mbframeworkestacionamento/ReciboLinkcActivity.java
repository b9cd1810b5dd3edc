/*
 * Shows a Linkc parking payment receipt. onCreate binds the views from mb_recibo_linkc, reads a
 * PermanenciaPagamento from the "recibo_linkc" intent extra and fills each row. Rows whose value
 * is empty, or whose date fails to parse, are hidden. The receipt is kept in reciboLinkc so that
 * abrirNotaFiscal can later open its nfceQrCode in ExibirSiteActivity; that button is visible only
 * when the code is non-empty. When a Linkc listener is registered and the receipt is active, a
 * success banner appears and the listener is told the receipt was shown. onResume records the
 * screen view on each resume.
 */
package br.com.ralratro.mbframeworkestacionamento;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.text.ParseException;

import br.com.ralratro.mbframeworkestacionamento.modelo.PermanenciaPagamento;
import br.com.ralratro.mbframeworkestacionamento.util.CurrencyFormatter;
import br.com.ralratro.mbframeworkestacionamento.util.DateUtils;
import br.com.ralratro.mbframeworkestacionamento.util.EstacionamentoAnalytics;
import br.com.ralratro.mbframeworkestacionamento.util.EventTracker;

public class ReciboLinkcActivity extends BaseActivity {

	public TextView numeroTicket;
	public TextView valorPago;
	public TextView dataEntrada;
	public TextView dataSaidaAte;
	public TextView cpfCnpj;
	public TextView rps;
	public TextView dataPagamento;
	public ImageView poweredByImage;

	public LinearLayout wrapperDataSaidaAte;
	public LinearLayout wrapperCpfCnpj;
	public LinearLayout wrapperRps;
	public LinearLayout wrapperDataPagamento;

	public Button btnNotaFiscal;

	/**
	 * Filled in onCreate from the "recibo_linkc" extra and read again by abrirNotaFiscal after the
	 * screen is built.
	 */
	public PermanenciaPagamento reciboLinkc;

	/**
	 * Takes a View so it matches a click-handler signature. It logs an analytics event in the
	 * extract category, then opens ExibirSiteActivity with the receipt's nfceQrCode passed as the
	 * "url" extra.
	 */
	public void abrirNotaFiscal(View v) {
		EstacionamentoAnalytics.trackSimpleEvent(this,
				getString(R.string.mb_ga_extrato),
				getString(R.string.mb_ga_ver_nota_fiscal), null);
		Intent backIntent = new Intent(this, ExibirSiteActivity.class);
		backIntent.putExtra("url", reciboLinkc.nfceQrCode);
		startActivity(backIntent);
	}

	@Override
	public final void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.mb_recibo_linkc);

		setupToolbar(R.string.mb_actionbar_comprovante);
		numeroTicket = (TextView) findViewById(R.id.recibo_numero_ticket);
		valorPago = (TextView) findViewById(R.id.recibo_valor_pago);
		dataEntrada = (TextView) findViewById(R.id.recibo_data_entrada);
		cpfCnpj = (TextView) findViewById(R.id.recibo_cpf_cnpj);
		rps = (TextView) findViewById(R.id.recibo_rps);

		btnNotaFiscal = (Button) findViewById(R.id.btn_recibo_nfse_qr_code);

		poweredByImage = (ImageView) findViewById(R.id.poweredbyView);

		// The framework singleton decides whether the powered-by image appears. Hiding it with
		// GONE means the image takes no layout space.
		if (MBFrameworkEstacionamento.getInstance(this)
				.deveEsconderPoweredBy()) {
			poweredByImage.setVisibility(View.GONE);
		}

		wrapperDataSaidaAte = (LinearLayout) findViewById(R.id.recibo_data_saida_ate_layout);
		dataSaidaAte = (TextView) findViewById(R.id.recibo_data_saida_ate);
		wrapperDataPagamento = (LinearLayout) findViewById(R.id.recibo_data_pagamento_layout);
		dataPagamento = (TextView) findViewById(R.id.recibo_data_pagamento);

		wrapperRps=(LinearLayout)findViewById(R.id.wrapper_recibo_rps);
		wrapperCpfCnpj=(LinearLayout) findViewById(R.id.wrapper_recibo_cpf_cnpj);
		
		Intent intent = getIntent();

		if (intent != null) {
			reciboLinkc = intent.getParcelableExtra("recibo_linkc");
			numeroTicket.setText(reciboLinkc.ticket);
			// valorPago is held as text and is parsed to a double before currency formatting. For
			// example, "12.5" is parsed to 12.5 and then passed to CurrencyFormatter.
			valorPago.setText(CurrencyFormatter.formatCurrency(Double.parseDouble(reciboLinkc.valorPago)));
			try {
				// If the entry date fails to parse, it is only logged. Unlike the two dates below,
				// its row stays visible with the layout's own text.
				dataEntrada.setText(DateUtils.formatIsoDateTime(reciboLinkc.entradaDataHora));
			} catch (ParseException e) {
				Log.e(ReciboLinkcActivity.class.getSimpleName(), "preencherDados: formato de data incorreto", e);
			}

			try {
				// When the exit-by or payment date fails to parse, its whole wrapper row is
				// hidden, so no label is left without a value.
				dataSaidaAte.setText(DateUtils.formatIsoDateTime(reciboLinkc.validadeDataHora));
				
			} catch (ParseException e) {
				wrapperDataSaidaAte.setVisibility(View.GONE);
				Log.e(ReciboLinkcActivity.class.getSimpleName(), "preencherDados: formato de data incorreto", e);

			}

			try {
				dataPagamento.setText(DateUtils.formatIsoDateTime(reciboLinkc.registroDataHora));
			} catch (ParseException e) {
				wrapperDataPagamento.setVisibility(View.GONE);
				Log.e(ReciboLinkcActivity.class.getSimpleName(), "preencherDados: formato de data incorreto", e);
			}

			// Only an exactly empty extra hides the CPF/CNPJ row; any other text, including
			// blanks, is shown as is.
			if(reciboLinkc.extra.equals("")) {
				wrapperCpfCnpj.setVisibility(View.GONE);
			} else {
				cpfCnpj.setText(reciboLinkc.extra);
			}

			if (reciboLinkc.nfceQrCode != null &&
					!reciboLinkc.nfceQrCode.isEmpty()) {
				btnNotaFiscal.setVisibility(View.VISIBLE);
			} else {
				btnNotaFiscal.setVisibility(View.GONE);
			}

			if (reciboLinkc.rpsNumero != null &&
					!reciboLinkc.rpsNumero.isEmpty()) {
				rps.setText(reciboLinkc.rpsNumero);
			} else {
				wrapperRps.setVisibility(View.GONE);
			}

			// The success banner and sucessoAoExibirComprovanteLinkc need both a registered Linkc listener and an
			// active receipt. The callback fires on every onCreate, including after the activity
			// is recreated.
			if (MBFrameworkEstacionamento.getInstance(this)
					.getLinkcListener() != null && reciboLinkc.ativo) {

				// runOnUiThread runs the runnable at once here, because onCreate is already on the
				// UI thread. So the banner appears and the screen event is recorded before
				// onResume records it a second time.
				runOnUiThread(new Runnable() {
					
					@Override
					public void run() {
						EventTracker.trackScreen(ReciboLinkcActivity.this, getString(R.string.mb_fb_sw_recibo_pagamento_estacionamento));
						LinearLayout sucessoPagamentoWrapper = (LinearLayout) findViewById(R.id.sucesso_pagamento_wrapper);
						sucessoPagamentoWrapper.setVisibility(View.VISIBLE);

						MBFrameworkEstacionamento.getInstance(
								ReciboLinkcActivity.this).getLinkcListener()
								.sucessoAoExibirComprovanteLinkc(ReciboLinkcActivity.this);
					}
				});

			}
		}
	}

	@Override
	public final void onResume() {
		super.onResume();
		// Runs on every resume, so returning from ExibirSiteActivity also records the screen view
		// in both analytics trackers.
		EstacionamentoAnalytics.trackScreenView(this,
				getString(R.string.mb_ga_extrato), null, null);
		EventTracker.trackScreen(this, getString(R.string.mb_fb_sw_recibo_pagamento_estacionamento));
	}
}
