/*
 * Shows a parking payment receipt from the ParkingTicket2 passed in the "ticket" extra: the ticket
 * number, the receipt text and, when set, the exit time. The powered-by logo is hidden if the
 * framework says so. A registered WPS listener is told once the receipt has been shown. Each
 * resume logs the screen view to both analytics helpers.
 */
package br.com.ralratro.mbframeworkestacionamento;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import br.com.ralratro.mbframeworkestacionamento.modelo.ParkingTicket2;
import br.com.ralratro.mbframeworkestacionamento.util.DateUtils;
import br.com.ralratro.mbframeworkestacionamento.util.EstacionamentoAnalytics;
import br.com.ralratro.mbframeworkestacionamento.util.EventTracker;

public class ComprovantePagamentoEstacionamentoActivity extends BaseActivity
{
    public ParkingTicket2 ticket;

    public TextView numeroTicketView, comprovanteView, horaDeSaidaView;
    public ImageView poweredByView;

    @Override
    public final void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.mb_comprovante_pagamento_estacionamento);

        setupToolbar(R.string.mb_actionbar_comprovante);

        // Without an intent the views are left unfilled and ticket stays null.
        if(getIntent() == null)
            return;

        // The ticket is read once here; onResume later uses its ticketNumber.
        ticket = getIntent().getExtras().getParcelable("ticket");

        numeroTicketView = (TextView) findViewById(R.id.comprovante_numero_ticket);
        comprovanteView = (TextView) findViewById(R.id.comprovante_texto);
        horaDeSaidaView = (TextView) findViewById(R.id.comprovante_hora_de_saida);
        poweredByView = (ImageView) findViewById(R.id.poweredbyView);

        if (MBFrameworkEstacionamento.getInstance(ComprovantePagamentoEstacionamentoActivity.this).deveEsconderPoweredBy())
            poweredByView.setVisibility(View.GONE);

        numeroTicketView.setText(ticket.ticketNumber);
        comprovanteView.setText(ticket.receipt);

        // With no exit date, the exit-time view keeps its layout text.
        if(ticket.exitDate != null)
            horaDeSaidaView.setText(DateUtils.formatDateTime(ticket.exitDate));

        // The listener is called only after all views are filled, so it runs when the receipt is
        // already on screen.
        if (MBFrameworkEstacionamento.getInstance(ComprovantePagamentoEstacionamentoActivity.this).getWPSListener() != null) {
            // Se possui interface do WPS
            MBFrameworkEstacionamento.getInstance(ComprovantePagamentoEstacionamentoActivity.this).getWPSListener().sucessoAoExibirComprovante(ComprovantePagamentoEstacionamentoActivity.this);
        }
    }

    @Override
    public final void onResume()
    {
        super.onResume();

        final int labelComprovanteEstacionamento = R.string.mb_ga_comprovante_estacionamento;
        String labelAnteriorScreenView = getString(labelComprovanteEstacionamento);
        // Uses the ticket number as the label for this screen-view event.
        EstacionamentoAnalytics.trackScreenView(this, labelAnteriorScreenView, ticket.ticketNumber, null);
        EventTracker.trackScreen(this, getString(R.string.mb_fb_sw_comprovante_estacionamento));
    }
}
