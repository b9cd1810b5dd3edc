/*
 * Handles the result of a card lookup started by NeposTimeoutTimer and acts on that timer's
 * payment activity. A 200 response stops the progress dialog and the validation timer, copies the
 * tokenized card data into the activity, saves it to shared preferences, then notifies the
 * listener, analytics and the screen. A failure other than 404 or 204 stops the same dialog and
 * timer, reports the error and shows an alert; 404 and 204 failures change nothing. Both paths
 * return early if the activity is finishing.
 */
package br.com.ralratro.mbframeworkestacionamento;

import android.content.SharedPreferences;

import br.com.ralratro.mbframeworkestacionamento.conexao.ApiRequest;
import br.com.ralratro.mbframeworkestacionamento.conexao.CardQueryRequest;
import br.com.ralratro.mbframeworkestacionamento.conexao.RequestCallback;
import br.com.ralratro.mbframeworkestacionamento.util.CardUtils;
import br.com.ralratro.mbframeworkestacionamento.util.EstacionamentoAnalytics;
import br.com.ralratro.mbframeworkestacionamento.util.EventBundleBuilder;
import br.com.ralratro.mbframeworkestacionamento.util.EventTracker;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;

public final class NeposCartaoCallback implements RequestCallback {

    public final NeposTimeoutTimer timer;

    public NeposCartaoCallback(final NeposTimeoutTimer timer) {
        super();
        this.timer = timer;
    }

    @Override()
    public void onSuccess(final ApiRequest request) {

        // Skip all work once the activity is finishing, since the response can arrive after the
        // user has left the screen.
        if(timer.activity.isFinishing()) {
            return;
        }

        // Only 200 is acted on; any other success code leaves the dialog, the timer and the card
        // fields as they were.
        if (request.statusCode == 200) {

            if (timer.activity.progressDialog.isShowing()) {
                timer.activity.progressDialog.dismiss();
            }

            // Cancel the activity's validation timer, if one is set, so that polling does not go
            // on after a card has been found.
            if (timer.activity.temporizadorValidacao != null) {
                timer.activity.temporizadorValidacao.cancel();
            }

            CardQueryRequest queryRequest = (CardQueryRequest) request;

            timer.activity.tokenizacaoCartaoId = queryRequest.tokenizationId;
            timer.activity.tokenCartao = queryRequest.cardToken;
            timer.activity.cartaoIdentificador = queryRequest.cardNumber;
            timer.activity.bandeiraCartao = queryRequest.cardBrand;
            // Salva as informações do cartão
            final String codigoCliente = String.valueOf(MBFrameworkEstacionamento.getInstance(timer.activity).getCodigoCliente());
            final String idEstacionamento = MBFrameworkEstacionamento.getInstance(timer.activity).getMBGaragemNepos().getAgregadorIdEstacionamento();
            // The preferences file name joins the client code and the parking id, so each client
            // and parking pair keeps its own saved card. Mode 0 is private, and commit writes
            // synchronously before the screen refreshes.
            SharedPreferences.Editor editor = timer.activity.getSharedPreferences("CARTAONEPOS" + codigoCliente + idEstacionamento, 0).edit();
            editor.putString("CARTAOTOKENIZATIONID", timer.activity.tokenizacaoCartaoId);
            editor.putString("CARTAOTOKEN", timer.activity.tokenCartao);
            editor.putString("CARTAOMASCARADO", timer.activity.cartaoIdentificador);
            editor.putString("BANDEIRACARTAO", timer.activity.bandeiraCartao);
            editor.commit();

            if(MBFrameworkEstacionamento.getInstance(timer.activity).getNeposListener() != null) {
                // The listener receives only the brand and the last four digits of the stored card
                // identifier.
                MBFrameworkEstacionamento.getInstance(timer.activity).getNeposListener().cartaoNeposGravadoComBandeira(timer.activity.bandeiraCartao, CardUtils.lastFourDigits(timer.activity.cartaoIdentificador));
            }

            EventTracker.trackPaymentEvent(timer.activity,
                new EventBundleBuilder(R.string.mb_fb_cat_estacionamento, timer.activity, "salvar_item")
                    .withItemType(R.string.mb_fb_item_tipo_cartao_de_credito)
                    .withSuccess(true)
            );
            EstacionamentoAnalytics.trackSimpleEvent(timer.activity,
                timer.activity.getString(R.string.mb_ga_pagar_estacionamento),
                timer.activity.getString(R.string.mb_ga_cartao_gravado),
                null);

            timer.activity.atualizarTela();
        }
    }

    @Override()
    public void onFailure(final ApiRequest request) {
        if(timer.activity.isFinishing()) {
            return;
        }
        // 404 and 204 are not handled as errors: the dialog and the timer are left as they are,
        // and nothing is reported or shown.
        if (request.statusCode != 404 && request.statusCode != 204) {
            if (timer.activity.progressDialog != null && timer.activity.progressDialog.isShowing()) {
                timer.activity.progressDialog.dismiss();
            }

            if (timer.activity.temporizadorValidacao != null) {
                timer.activity.temporizadorValidacao.cancel();
            }

            EventTracker.trackPaymentEvent(timer.activity,
                new EventBundleBuilder(R.string.mb_fb_cat_estacionamento, timer.activity, "salvar_item")
                        .withItemType(R.string.mb_fb_item_tipo_cartao_de_credito)
                        .withSuccess(false)
            );
            EstacionamentoAnalytics.trackSimpleEvent(timer.activity,
                timer.activity.getString(R.string.mb_ga_pagar_estacionamento),
                timer.activity.getString(R.string.mb_ga_erro_ao_gravar_cartao),
                null);

            if(MBFrameworkEstacionamento.getInstance(timer.activity).getNeposListener() != null) {
                MBFrameworkEstacionamento.getInstance(timer.activity).getNeposListener().erroAoGravarCartaoNepos();
            }

            BaseActivity baseActivity = timer.activity;
            // The alert is kept in alertDialog and cannot be cancelled by back or an outside
            // touch. The OK button has no listener, so it only closes the alert.
            baseActivity.alertDialog = new MaterialAlertDialogBuilder(baseActivity)
                .setTitle(R.string.mb_titulo_erro_cadastrar_cartao)
                .setMessage(R.string.mb_erro_tente_novamente)
                .setCancelable(false)
                .setPositiveButton(R.string.mb_ok, null)
                .show();
        }
    }
}
