/*
 * Responds to a tap on a statement row by showing a cancelable progress dialog and starting an
 * ExtratoPedidoRequest for that payment's integrationId. ReciboCallback handles the reply.
 */
package br.com.ralratro.mbframeworkestacionamento;

import android.app.ProgressDialog;
import android.view.View;
import android.widget.AdapterView;

import br.com.ralratro.mbframeworkestacionamento.conexao.ExtratoPedidoRequest;
import br.com.ralratro.mbframeworkestacionamento.modelo.ParkingPayment;

public final class ExtratoItemClickListener implements AdapterView.OnItemClickListener {
    public final ExtratoNeposActivity activity;

    public ExtratoItemClickListener(ExtratoNeposActivity extratoNeposActivity) {
        this.activity = extratoNeposActivity;
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int i, long j) {
        // The row position indexes the adapter's items list directly, so the list must stay in
        // step with what the view shows.
        ParkingPayment item = (ParkingPayment) this.activity.adapter.items.get(i);
        this.activity.loadingDialog = new ProgressDialog(this.activity, R.style.MBAlertDialog);
        this.activity.loadingDialog.setMessage(this.activity.getString(R.string.mb_consultando));
        this.activity.loadingDialog.setIndeterminate(true);
        // The dialog can be cancelled, and cancelling it hands control to
        // ExtratoNeposCancelListener.
        this.activity.loadingDialog.setCancelable(true);
        this.activity.loadingDialog.setOnCancelListener(new ExtratoNeposCancelListener(this.activity));
        this.activity.loadingDialog.show();
        // The tapped item goes to ReciboCallback so it can copy the row's paymentType onto the
        // fetched receipt. The request is stored on the activity while it runs.
        this.activity.requestTask = new ExtratoPedidoRequest(this.activity, new ReciboCallback(this.activity, item), item.integrationId);
        this.activity.requestTask.execute();
    }
}
