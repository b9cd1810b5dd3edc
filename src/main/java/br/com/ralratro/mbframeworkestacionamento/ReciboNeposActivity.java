/*
 * Shows a Nepos parking payment receipt from a ParkingPayment passed in the "recibo_nepos" intent
 * extra. onCreate first binds every text view and its wrapper row in mb_recibo_nepos, then fills
 * them in one pass. Amounts come from a count of cents, optional strings hide their row when null
 * or empty, the payment type picks a label, and dates that fail to parse hide their row and are
 * logged. The "comprovante" flag, together with a registered Nepos listener, shows the success
 * banner and notifies that listener. onResume records the screen view for analytics on each
 * resume.
 */
package br.com.ralratro.mbframeworkestacionamento;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.text.ParseException;

import br.com.ralratro.mbframeworkestacionamento.modelo.ParkingPayment;
import br.com.ralratro.mbframeworkestacionamento.util.CurrencyFormatter;
import br.com.ralratro.mbframeworkestacionamento.util.DateUtils;
import br.com.ralratro.mbframeworkestacionamento.util.EstacionamentoAnalytics;
import br.com.ralratro.mbframeworkestacionamento.util.EventTracker;

public class ReciboNeposActivity extends BaseActivity {

	public TextView numeroTicket;
	public TextView valorPagoGeral;
	public TextView valorPagoNepos;
	public TextView nomeEstabelecimento;
	public TextView enderecoEstabelecimento;
	public TextView ccmEstabelecimento;
	public TextView cnpjEstabelecimento;
	public TextView rps;
	public TextView serie;
	public TextView numeroAutorizacao;
	public TextView entradaEm;
	public TextView pagamentoEm;
	public TextView saidaAte;
	public ImageView poweredByImage;

	public LinearLayout wrapperCcmEstabelecimento;
	public LinearLayout wrapperCnpjEstabelecimento;
	public LinearLayout sucessoPagamentoWrapper;

	public RelativeLayout wrapperRps;
	public RelativeLayout wrapperSerie;
	public RelativeLayout wrapperFormaPagamento;
	public RelativeLayout wrapperPagamentoEm;
	public RelativeLayout wrapperEntradaEm;
	public RelativeLayout wrapperSaidaAte;
	public RelativeLayout wrapperValorPago;
	public TextView formaPagamento;

	/**
	 * The receipt and the banner flag are both read from the launching intent in onCreate;
	 * comprovante defaults to false when the extra is absent.
	 */
	public ParkingPayment recibo;
	public boolean comprovante;

	@Override
	public final void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.mb_recibo_nepos);

		setupToolbar(R.string.mb_actionbar_comprovante);
		numeroTicket = (TextView) findViewById(R.id.recibo_numero_ticket);
		valorPagoGeral = (TextView) findViewById(R.id.recibo_valor_pago);
		// The success banner is looked up here but keeps its layout state until the listener check
		// near the end of onCreate.
		sucessoPagamentoWrapper = (LinearLayout) findViewById(R.id.sucesso_pagamento_wrapper);
    	nomeEstabelecimento = (TextView) findViewById(R.id.recibo_nepos_nome_estabelecimento);
		enderecoEstabelecimento = (TextView) findViewById(R.id.recibo_nepos_endereco_estabelecimento);
		ccmEstabelecimento = (TextView) findViewById(R.id.recibo_nepos_ccm_estabelecimento);
		wrapperCcmEstabelecimento = (LinearLayout) findViewById(R.id.wrapper_recibo_nepos_ccm_estabelecimento);
		cnpjEstabelecimento = (TextView) findViewById(R.id.recibo_nepos_cnpj_estabelecimento);
		wrapperCnpjEstabelecimento = (LinearLayout) findViewById(R.id.wrapper_recibo_nepos_cnpj_estabelecimento);
		rps = (TextView) findViewById(R.id.recibo_nepos_rps);
		wrapperRps = (RelativeLayout) findViewById(R.id.wrapper_recibo_nepos_rps);
		serie = (TextView) findViewById(R.id.recibo_nepos_serie);
		wrapperSerie = (RelativeLayout) findViewById(R.id.wrapper_recibo_nepos_serie);
		formaPagamento = (TextView) findViewById(R.id.recibo_nepos_forma_pagamento);
		wrapperFormaPagamento = (RelativeLayout) findViewById(R.id.wrapper_recibo_nepos_forma_pagamento);
		pagamentoEm = (TextView) findViewById(R.id.recibo_nepos_pagamento_em);
		wrapperPagamentoEm = (RelativeLayout) findViewById(R.id.wrapper_recibo_nepos_pagamento_em);
		entradaEm = (TextView) findViewById(R.id.recibo_nepos_entrada_em);
		wrapperEntradaEm = (RelativeLayout) findViewById(R.id.wrapper_recibo_nepos_entrada_em);
		saidaAte = (TextView) findViewById(R.id.recibo_nepos_saida_ate);
		wrapperSaidaAte = (RelativeLayout) findViewById(R.id.wrapper_recibo_nepos_saida_ate);
		valorPagoNepos = (TextView) findViewById(R.id.recibo_nepos_valor_pago);
		wrapperValorPago = (RelativeLayout) findViewById(R.id.wrapper_recibo_nepos_valor_pago);
		numeroAutorizacao = (TextView) findViewById(R.id.recibo_nepos_numero_autorizacao);

		poweredByImage = (ImageView) findViewById(R.id.poweredbyView);

		if (MBFrameworkEstacionamento.getInstance(this)
				.deveEsconderPoweredBy()) {
			poweredByImage.setVisibility(View.GONE);
		}


		Intent intent = getIntent();
		if (intent != null) {
			recibo = intent.getParcelableExtra("recibo_nepos");
			comprovante = intent.getBooleanExtra("comprovante", false);

			// mediaId fills the ticket-number slot.
			numeroTicket.setText(recibo.mediaId);

			// amountPaidCents is divided by 100.0 to get a decimal amount, turned into a string
			// and parsed back; for example, 1250 gives 12.5. The general total is filled in every
			// case, even for zero.
			valorPagoGeral.setText(CurrencyFormatter.formatCurrency(Double.parseDouble(String.valueOf(recibo.amountPaidCents/100.0))));

			// The Nepos-specific paid row is hidden for zero or negative amounts; for example, 0
			// cents gives 0.0. The general total above still shows the formatted zero.
			if (Double.parseDouble(String.valueOf(recibo.amountPaidCents/100.0)) <= 0)
				wrapperValorPago.setVisibility(View.GONE);
			else
				valorPagoNepos.setText(CurrencyFormatter.formatCurrency(Double.parseDouble(String.valueOf(recibo.amountPaidCents/100.0))));

			// The name and address hide only their own text view. The municipal registration and
			// CNPJ below hide a whole wrapper row, label included.
			if (recibo.garageName != null &&
					!recibo.garageName.isEmpty())
				nomeEstabelecimento.setText(recibo.garageName);
			else
				nomeEstabelecimento.setVisibility(View.GONE);

			if (recibo.garageAddress != null &&
					!recibo.garageAddress.isEmpty())
				enderecoEstabelecimento.setText(recibo.garageAddress);
			else
				enderecoEstabelecimento.setVisibility(View.GONE);

			if (recibo.municipalRegistration != null &&
					!recibo.municipalRegistration.isEmpty())
				ccmEstabelecimento.setText(recibo.municipalRegistration);
			else
				wrapperCcmEstabelecimento.setVisibility(View.GONE);

			if (recibo.garageCnpj != null &&
					!recibo.garageCnpj.isEmpty())
				cnpjEstabelecimento.setText(recibo.garageCnpj);
			else
				wrapperCnpjEstabelecimento.setVisibility(View.GONE);

			if (recibo.receiptNumber != null &&
					!recibo.receiptNumber.isEmpty())
				rps.setText(recibo.receiptNumber);
			else
				wrapperRps.setVisibility(View.GONE);

			if (recibo.receiptSeries != null &&
					!recibo.receiptSeries.isEmpty())
				serie.setText(recibo.receiptSeries);
			else
				wrapperSerie.setVisibility(View.GONE);

			// paymentType 0 hides the payment-method row, 1 shows the credit label and 2 shows the
			// Pix label. Any other value leaves the row visible with whatever text the layout
			// holds.
			if (recibo.paymentType == 0)
				wrapperFormaPagamento.setVisibility(View.GONE);
			else if (recibo.paymentType == 1)
				formaPagamento.setText(getString(R.string.mb_forma_pagamento_credito));
			else if (recibo.paymentType == 2)
				formaPagamento.setText(getString(R.string.mb_forma_pagamento_pix));


			// The authorization code is inserted into a formatted string resource rather than
			// shown bare. With no code, the line is hidden.
			if (recibo.authorizationCode != null &&
					!recibo.authorizationCode.isEmpty())
				numeroAutorizacao.setText(getString(R.string.mb_recibo_ntk_numero_autorizacao, recibo.authorizationCode));
			else
				numeroAutorizacao.setVisibility(View.GONE);

			// Each of the three dates is parsed on its own, so one bad value hides only its own
			// row and the others still show.
			try {
				pagamentoEm.setText(DateUtils.formatIsoDateTime(recibo.transactionDate));
			} catch (ParseException e) {
				wrapperPagamentoEm.setVisibility(View.GONE);
				Log.e(ReciboNeposActivity.class.getSimpleName(), "preencherDados: formato de data incorreto", e);
			}

			try {
				entradaEm.setText(DateUtils.formatIsoDateTime(recibo.entryDateTime));
			} catch (ParseException e) {
				wrapperEntradaEm.setVisibility(View.GONE);
				Log.e(ReciboNeposActivity.class.getSimpleName(), "preencherDados: formato de data incorreto", e);

			}

			try {
				saidaAte.setText(DateUtils.formatIsoDateTime(recibo.validationDateTime));
			} catch (ParseException e) {
				wrapperSaidaAte.setVisibility(View.GONE);
				Log.e(ReciboNeposActivity.class.getSimpleName(), "preencherDados: formato de data incorreto", e);

			}


			// The banner needs both a registered Nepos listener and comprovante set to true. If
			// either is missing, the receipt shows without it.
			if (MBFrameworkEstacionamento.getInstance(this)
					.getNeposListener() != null && comprovante) {

				// The banner is made visible before the runnable, so it is already on screen when
				// the listener's callback receives this activity.
				sucessoPagamentoWrapper.setVisibility(View.VISIBLE);

				// This runs immediately, because onCreate is on the UI thread. sucessoAoExibirComprovante
				// fires on every onCreate.
				runOnUiThread(new Runnable() {

					@Override
					public void run() {
						// Because the runnable runs inside onCreate, this screen event is recorded
						// here and then recorded again by onResume.
						EventTracker.trackScreen(ReciboNeposActivity.this, getString(R.string.mb_fb_sw_recibo_pagamento_estacionamento));
						MBFrameworkEstacionamento.getInstance(
								ReciboNeposActivity.this).getNeposListener()
								.sucessoAoExibirComprovante(ReciboNeposActivity.this);
					}
				});
			}
		}
	}

	@Override
	public final void onResume() {
		super.onResume();
		// Records the screen view in both trackers on every resume, including returns from other
		// screens.
		EstacionamentoAnalytics.trackScreenView(this,
				getString(R.string.mb_ga_extrato), null, null);
		EventTracker.trackScreen(this, getString(R.string.mb_fb_sw_recibo_pagamento_estacionamento));
	}
}
