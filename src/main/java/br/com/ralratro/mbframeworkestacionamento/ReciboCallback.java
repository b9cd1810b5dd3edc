/*
 * Handles the reply to a receipt request started from the statement list. In both cases it closes
 * the loading dialog and logs the outcome with both analytics helpers. On success it opens
 * ReciboNeposActivity with the fetched payment; on failure it shows an error. If the activity is
 * already finishing the reply is dropped, so a late response after the user leaves does nothing.
 */
package br.com.ralratro.mbframeworkestacionamento;

import android.content.Intent;

import br.com.ralratro.mbframeworkestacionamento.conexao.ApiRequest;
import br.com.ralratro.mbframeworkestacionamento.conexao.RequestCallback;
import br.com.ralratro.mbframeworkestacionamento.modelo.ParkingPayment;
import br.com.ralratro.mbframeworkestacionamento.util.EstacionamentoAnalytics;
import br.com.ralratro.mbframeworkestacionamento.util.EventTracker;

public final class ReciboCallback implements RequestCallback {
    public final ExtratoNeposActivity activity;
    public final ParkingPayment item;

    public ReciboCallback(ExtratoNeposActivity extratoNeposActivity, ParkingPayment parkingPayment) {
        this.activity = extratoNeposActivity;
        this.item = parkingPayment;
    }

    @Override
    public void onSuccess(ApiRequest apiRequest) {
        // This check keeps the callback from touching dialogs or starting an activity on a screen
        // that is being torn down.
        if (!this.activity.isFinishing()) {
            if (this.activity.loadingDialog.isShowing()) {
                this.activity.loadingDialog.dismiss();
            }
            EventTracker.trackPaymentEvent(this.activity, EventTracker.buildSelectListItemEvent(this.activity, R.string.mb_fb_cat_recibos_estacionamento).withSuccess(true));
            EstacionamentoAnalytics.trackSimpleEvent(this.activity, this.activity.getString(R.string.mb_ga_lista_extrato), this.activity.getString(R.string.mb_ga_selecionar_recibo), null);
            // The request's result is cast to ParkingPayment, so on success the request must hold
            // that type.
            ParkingPayment parkingPayment = (ParkingPayment) apiRequest.result;
            // The tapped row's paymentType overwrites whatever the fetched receipt carried.
            parkingPayment.paymentType = this.item.paymentType;
            Intent intent = new Intent(this.activity, ReciboNeposActivity.class);
            intent.putExtra("recibo_nepos", parkingPayment);
            this.activity.startActivity(intent);
        }
    }

    @Override
    public void onFailure(ApiRequest apiRequest) {
        if (!this.activity.isFinishing()) {
            if (this.activity.loadingDialog.isShowing()) {
                this.activity.loadingDialog.dismiss();
            }
            // Failure logs the same select-list event as success, with withSuccess(false) as the
            // only difference.
            EventTracker.trackPaymentEvent(this.activity, EventTracker.buildSelectListItemEvent(this.activity, R.string.mb_fb_cat_recibos_estacionamento).withSuccess(false));
            EstacionamentoAnalytics.trackSimpleEvent(this.activity, this.activity.getString(R.string.mb_ga_lista_extrato), this.activity.getString(R.string.mb_ga_erro_ao_selecionar_recibo), null);
            this.activity.showError(this.activity, this.activity.getString(R.string.mb_erro_carregar_ao_recibo));
        }
    }
}
