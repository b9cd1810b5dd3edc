/*
 * Shows a WPS parking ticket receipt from a ParkingTicket in the "recibo" intent extra, optionally
 * topped by a payment-success banner. onCreate binds the views from mb_recibo_wps and then fills
 * them. The "sucesso" and "saida_ate" extras drive the banner, a small-value exemption marker in
 * freeField changes the paid and discount amounts, and the static showTextOrHide helper toggles
 * each optional fiscal field. abrirNotaFiscal opens the ticket's nfseQrCode in ExibirSiteActivity,
 * and its button is visible only when that code is non-empty.
 */
package br.com.ralratro.mbframeworkestacionamento;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.Date;

import br.com.ralratro.mbframeworkestacionamento.modelo.ParkingTicket;
import br.com.ralratro.mbframeworkestacionamento.util.CurrencyFormatter;
import br.com.ralratro.mbframeworkestacionamento.util.DateUtils;
import br.com.ralratro.mbframeworkestacionamento.util.EstacionamentoAnalytics;
import br.com.ralratro.mbframeworkestacionamento.util.EventTracker;

public class ReciboWPSActivity extends BaseActivity {

	/**
	 * Hides the wrapper for null or empty text. Otherwise it sets the text and forces the wrapper
	 * visible, so a row hidden by the layout still shows once a value arrives.
	 */
	public static void showTextOrHide(String text, TextView textView,
			LinearLayout wrapper) {
		if (text == null || text.isEmpty()) {
			wrapper.setVisibility(View.GONE);
		} else {
			textView.setText(text);
			wrapper.setVisibility(View.VISIBLE);
		}
	}

	public TextView numeroTicket;
	public TextView valorPago;
	public TextView dataEntrada;
	public TextView dataPagamento;
	public TextView cnpjEstabelecimento;
	public TextView cpfCnpj;
	public TextView rps;
	public TextView valorOriginal;
	public TextView valorDesconto;
	public TextView nfseNumero;
	public TextView nsu;
	public TextView codAutorizacao;
	public TextView nfseCodVerificacao;
	public ImageView poweredByImage;

	public LinearLayout wrapperDesconto;
	public LinearLayout wrapperRps;
	public LinearLayout wrapperCpfCnpj;
	public LinearLayout wrapperNfseNumero;
	public LinearLayout wrapperNsu;
	public LinearLayout wrapperCodAutorizacao;
	public LinearLayout wrapperNfseCodVerificacao;

	public Button btnQrCode;

	public ParkingTicket recibo;

	/**
	 * Tracks the analytics event, then opens ExibirSiteActivity with nfseQrCode as the "url"
	 * extra. It reads recibo, which onCreate sets.
	 */
	public void abrirNotaFiscal(View v) {
		EstacionamentoAnalytics.trackSimpleEvent(this,
				getString(R.string.mb_ga_extrato),
				getString(R.string.mb_ga_ver_nota_fiscal), null);
		Intent backIntent = new Intent(this, ExibirSiteActivity.class);
		backIntent.putExtra("url", recibo.nfseQrCode);
		startActivity(backIntent);
	}

	@Override
	public final void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.mb_recibo_wps);

		setupToolbar(R.string.mb_actionbar_comprovante);
		numeroTicket = (TextView) findViewById(R.id.recibo_numero_ticket);
		valorPago = (TextView) findViewById(R.id.recibo_valor_pago);
		dataEntrada = (TextView) findViewById(R.id.recibo_data_entrada);
		dataPagamento = (TextView) findViewById(R.id.recibo_data_pagamento);
		cnpjEstabelecimento = (TextView) findViewById(R.id.recibo_cnpj_estabelecimento);
		cpfCnpj = (TextView) findViewById(R.id.recibo_cpf_cnpj);
		rps = (TextView) findViewById(R.id.recibo_rps);
		valorOriginal = (TextView) findViewById(R.id.recibo_valor_original);
		valorDesconto = (TextView) findViewById(R.id.recibo_valor_desconto);
		nfseNumero = (TextView) findViewById(R.id.recibo_nfse_numero);
		nsu = (TextView) findViewById(R.id.recibo_nsu);
		codAutorizacao = (TextView) findViewById(R.id.recibo_cod_autorizacao);
		nfseCodVerificacao = (TextView) findViewById(R.id.recibo_nfse_cod_verificacao);
		btnQrCode = (Button) findViewById(R.id.btn_recibo_nfse_qr_code);
		poweredByImage = (ImageView) findViewById(R.id.poweredbyView);

		if (MBFrameworkEstacionamento.getInstance(this)
				.deveEsconderPoweredBy()) {
			poweredByImage.setVisibility(View.GONE);
		}

		wrapperDesconto = (LinearLayout) findViewById(R.id.wrapper_desconto);
		wrapperRps = (LinearLayout) findViewById(R.id.wrapper_recibo_rps);
		wrapperCpfCnpj = (LinearLayout) findViewById(R.id.wrapper_recibo_cpf_cnpj);
		wrapperNfseNumero = (LinearLayout) findViewById(R.id.wrapper_recibo_nfse_numero);
		wrapperNsu = (LinearLayout) findViewById(R.id.wrapper_recibo_nsu);
		wrapperCodAutorizacao = (LinearLayout) findViewById(R.id.wrapper_recibo_cod_autorizacao);
		wrapperNfseCodVerificacao = (LinearLayout) findViewById(R.id.wrapper_recibo_nfse_cod_verificacao);

		Intent intent = getIntent();
		if (intent != null) {
			recibo = intent.getParcelableExtra("recibo");
			boolean pagamentoRealizado = intent
					.getBooleanExtra("sucesso", false);
			// The exit time in epoch milliseconds. A value of 0, the default when the extra is
			// missing, means there is no exit time and hides that line of the banner.
			long saidaAte = intent.getLongExtra("saida_ate", 0);

			// Defaults to false, so without the "sucesso" extra the banner keeps its layout state
			// and ReceiptShownRunnable is not run.
			if (pagamentoRealizado) {
				findViewById(R.id.sucesso_pagamento)
						.setVisibility(View.VISIBLE);
				((TextView) findViewById(R.id.local_pagamento)).setText(
						getString(
								R.string.mb_pagamento_realizado_em, MBFrameworkEstacionamento
								.getInstance(this).getMBGaragemWPS().getNome()));
				// A non-zero value is turned into a Date from its milliseconds and formatted into
				// the exit-allowed message.
				if (saidaAte != 0) {
					((TextView) findViewById(R.id.saida_liberada))
							.setText(getString(R.string.mb_pagamento_saida_ate,
									DateUtils
											.formatDateTime(new Date(saidaAte))));
				} else {
					((TextView) findViewById(R.id.saida_liberada))
							.setVisibility(View.GONE);
				}
				// Runs at once, because onCreate is on the UI thread, so it runs before the
				// receipt fields below are filled.
				runOnUiThread(new ReceiptShownRunnable(this));
			}
			// freeField may be null; the comparisons below treat null as not exempt.
			numeroTicket.setText(recibo.ticket);
			//Se for pequeno valor
			if ("isento valor pequeno".equals(recibo.freeField))
				valorPago.setText(CurrencyFormatter.formatCurrency(0));
			else
				valorPago.setText(CurrencyFormatter
						.formatCurrency(recibo.amountPaid));
			// permanenceDate fills the entry row and ticketDate fills the payment row.
			dataEntrada.setText(DateUtils
					.formatDateTime(recibo.permanenceDate));
			dataPagamento.setText(DateUtils.formatDateTime(recibo.ticketDate));
			cnpjEstabelecimento.setText(recibo.garageCnpj);

			// Worked case: amountPaid 3.00 and discount 1.00 give an original value of 4.00 and a
			// shown discount of 1.00. If freeField marks a small-value exemption, the paid amount
			// above shows 0 and the discount shows the full 4.00. When the discount is not
			// positive, the row keeps the visibility the layout gives it.
			if (recibo.discount > 0) {
				// Valor original
				float valorOriginalF = recibo.amountPaid + recibo.discount;

				if ("isento valor pequeno".equals(recibo.freeField))
					valorDesconto.setText(CurrencyFormatter
							.formatCurrency(recibo.amountPaid + recibo.discount));
				else
					valorDesconto.setText(CurrencyFormatter
							.formatCurrency(recibo.discount));

				valorOriginal.setText(CurrencyFormatter
						.formatCurrency(valorOriginalF));

				wrapperDesconto.setVisibility(View.VISIBLE);
			}

			// A CPF/CNPJ of "0" counts as absent, like null or empty, and hides the row.
			if (recibo.cpfCnpj != null && !recibo.cpfCnpj.isEmpty()
					&& !"0".equals(recibo.cpfCnpj)) {
				cpfCnpj.setText(recibo.cpfCnpj);
				wrapperCpfCnpj.setVisibility(View.VISIBLE);
			} else {
				wrapperCpfCnpj.setVisibility(View.GONE);
			}

			// These five fiscal fields share the show-or-hide rule, so each row appears only when
			// its value is non-empty.
			showTextOrHide(recibo.rps, rps, wrapperRps);
			showTextOrHide(recibo.authorizationCode, codAutorizacao,
					wrapperCodAutorizacao);
			showTextOrHide(recibo.nfseVerificationCode, nfseCodVerificacao,
					wrapperNfseCodVerificacao);
			showTextOrHide(recibo.nfseNumber, nfseNumero, wrapperNfseNumero);
			showTextOrHide(recibo.nsu, nsu, wrapperNsu);

			if (recibo.nfseQrCode != null && !recibo.nfseQrCode.isEmpty()) {
				btnQrCode.setVisibility(View.VISIBLE);
			} else {
				btnQrCode.setVisibility(View.GONE);
			}
		}
	}

	@Override
	public final void onResume() {
		super.onResume();
		// Records the screen view in both trackers on each resume, including returns from
		// ExibirSiteActivity.
		EstacionamentoAnalytics.trackScreenView(this,
				getString(R.string.mb_ga_extrato), null, null);
		EventTracker.trackScreen(this, getString(R.string.mb_fb_sw_recibo_pagamento_estacionamento));
	}
}
