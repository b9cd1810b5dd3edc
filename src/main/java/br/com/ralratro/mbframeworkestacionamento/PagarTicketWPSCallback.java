/*
 * Reads the list of payments fetched after a refused payment and picks the first entry whose
 * ticket equals the activity's ticket number. It then picks one of three outcomes. A PAID_AND_SYNC
 * status shows a success alert whose OK finishes the activity. A non-empty Pix QR code offers to
 * open PagarTicketPixWPSActivity with a PaymentOrder. Anything else, including no match, shows
 * mensagemErro. A failed request also shows mensagemErro.
 */
package br.com.ralratro.mbframeworkestacionamento;

import android.content.Intent;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import java.util.ArrayList;

import br.com.ralratro.mbframeworkestacionamento.conexao.ApiRequest;
import br.com.ralratro.mbframeworkestacionamento.conexao.RequestCallback;
import br.com.ralratro.mbframeworkestacionamento.modelo.ParkingTicket;
import br.com.ralratro.mbframeworkestacionamento.modelo.PaymentOrder;

/**
 * After a payment refused with code 49 (a payment for this ticket already exists), the payments
 * made are read: a paid one closes the flow, a pending Pix one may be continued (or not, through
 * PixPendenteDialogListener); otherwise the server message is shown.
 */
public final class PagarTicketWPSCallback implements RequestCallback {
    public final PagarTicketWPSActivity activity;
    /**
     * The server's text from the refused payment. It is the Pix alert's message and the fallback
     * error.
     */
    public final String mensagemErro;

    public PagarTicketWPSCallback(PagarTicketWPSActivity activity, String mensagemErro) {
        this.activity = activity;
        this.mensagemErro = mensagemErro;
    }

    @Override
    public void onSuccess(ApiRequest request) {
        if (activity.isFinishing()) return;
        if (activity.progressDialog != null && activity.progressDialog.isShowing()) activity.progressDialog.dismiss();

        ParkingTicket pagamento = null;
        // Entries with a null ticket are skipped, and the loop stops at the first match, so later
        // matches are ignored.
        for (Object item : (ArrayList) request.result) {
            ParkingTicket p = (ParkingTicket) item;
            if (p.ticket != null && p.ticket.equals(activity.ticket.ticketNumber)) {
                pagamento = p;
                break;
            }
        }

        // The paid check comes first, so a paid entry that still carries a QR code closes the flow
        // instead of offering Pix.
        if (pagamento != null && "PAID_AND_SYNC".equals(pagamento.status)) {
            activity.dialogoAlerta = new MaterialAlertDialogBuilder(activity).setTitle(R.string.mb_atencao)
                    .setMessage(R.string.mb_ticket_pago_com_sucesso).setCancelable(false)
                    .setPositiveButton(R.string.mb_ok, (dialog, which) -> activity.finish()).show();
        } else if (pagamento != null && pagamento.qrCodePix != null && !pagamento.qrCodePix.isEmpty()) {
            // Declared final so the positive-button lambda can capture it.
            final PaymentOrder pedido = new PaymentOrder();
            pedido.transactionId = pagamento.transactionId;
            pedido.qrcodePix = pagamento.qrCodePix;
            pedido.status = pagamento.status;
            // The order carries the activity's ticket object itself, not a copy made here.
            pedido.ticket = activity.ticket;
            activity.dialogoAlerta = new MaterialAlertDialogBuilder(activity).setTitle(R.string.mb_titulo_atencao)
                    .setMessage(mensagemErro).setCancelable(false)
                    .setPositiveButton(R.string.mb_continuar, (dialog, which) -> {
                        Intent intent = new Intent(activity, PagarTicketPixWPSActivity.class);
                        intent.putExtra("transacao_pix", pedido);
                        // startActivityForResult sends the outcome back to the activity's
                        // onActivityResult with request code 110.
                        activity.startActivityForResult(intent, 110);
                    })
                    .setNegativeButton(R.string.mb_nao, new PixPendenteDialogListener(this)).show();
        } else {
            // Reached when nothing matched, or when the match is neither paid nor has a QR code.
            activity.showError(activity, mensagemErro);
        }
    }

    @Override
    public void onFailure(ApiRequest request) {
        if (activity.isFinishing()) return;
        if (activity.progressDialog != null && activity.progressDialog.isShowing()) activity.progressDialog.dismiss();
        activity.showError(activity, mensagemErro);
    }
}
