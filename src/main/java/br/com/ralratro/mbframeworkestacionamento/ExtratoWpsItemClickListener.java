/*
 * Opens the receipt screen for a tapped entry in the WPS statement list. It takes the ticket at
 * the tapped position from the activity's adapter and logs a list-selection event to both
 * analytics trackers. It then starts ReciboWPSActivity with that ticket under the "recibo" extra.
 */
package br.com.ralratro.mbframeworkestacionamento;

import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;

import br.com.ralratro.mbframeworkestacionamento.modelo.ParkingTicket;
import br.com.ralratro.mbframeworkestacionamento.util.EstacionamentoAnalytics;
import br.com.ralratro.mbframeworkestacionamento.util.EventTracker;

public final class ExtratoWpsItemClickListener implements AdapterView.OnItemClickListener {
    public final ExtratoWPSActivity activity;

    public ExtratoWpsItemClickListener(ExtratoWPSActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onItemClick(AdapterView<?> adapterView, View view, int i, long id) {
        // The position i is used directly as the index into adapter.items, and the cast assumes
        // each item there is a ParkingTicket.
        ParkingTicket recibo = (ParkingTicket) this.activity.adapter.items.get(i);

        // Success is always reported as true, because reaching this line means a receipt was
        // picked.
        EventTracker.trackPaymentEvent(this.activity, EventTracker.buildSelectListItemEvent(this.activity, R.string.mb_fb_cat_recibos_estacionamento).withSuccess(true));
        EstacionamentoAnalytics.trackSimpleEvent(this.activity, this.activity.getString(R.string.mb_ga_lista_extrato), this.activity.getString(R.string.mb_ga_selecionar_recibo), null);
        Intent intent = new Intent(this.activity, ReciboWPSActivity.class);
        // The ticket is passed as an extra, so ParkingTicket must be Parcelable or Serializable.
        intent.putExtra("recibo", recibo);
        this.activity.startActivity(intent);
    }
}
