/*
 * Turns a row tap into two analytics records and the receipt screen. The tapped position indexes
 * the adapter's items list directly, so that list must match the rows shown, in the same order.
 */
package br.com.ralratro.mbframeworkestacionamento;

import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;

import br.com.ralratro.mbframeworkestacionamento.modelo.PermanenciaPagamento;
import br.com.ralratro.mbframeworkestacionamento.util.EstacionamentoAnalytics;
import br.com.ralratro.mbframeworkestacionamento.util.EventTracker;

/**
 * A tap on a Linkc statement row logs the choice and opens its receipt ("recibo_linkc").
 */
public final class ExtratoLinkcItemClickListener implements AdapterView.OnItemClickListener {
    public final ExtratoLinkcActivity activity;

    public ExtratoLinkcItemClickListener(ExtratoLinkcActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onItemClick(AdapterView<?> adapterView, View view, int i, long id) {
        // The cast requires every item to be a PermanenciaPagamento; any other type throws
        // ClassCastException here.
        PermanenciaPagamento recibo = (PermanenciaPagamento) this.activity.adapter.items.get(i);
        // Both trackers run before the screen opens: this Firebase-form event is marked
        // successful, and the next call logs the statement list and receipt selection labels.
        EventTracker.trackPaymentEvent(this.activity, EventTracker.buildSelectListItemEvent(this.activity, R.string.mb_fb_cat_recibos_estacionamento).withSuccess(true));
        EstacionamentoAnalytics.trackSimpleEvent(this.activity, this.activity.getString(R.string.mb_ga_lista_extrato), this.activity.getString(R.string.mb_ga_selecionar_recibo), null);
        Intent intent = new Intent(this.activity, ReciboLinkcActivity.class);
        // The receipt travels inside the intent, so putExtra compiles only because
        // PermanenciaPagamento is Serializable or Parcelable.
        intent.putExtra("recibo_linkc", recibo);
        this.activity.startActivity(intent);
    }
}
