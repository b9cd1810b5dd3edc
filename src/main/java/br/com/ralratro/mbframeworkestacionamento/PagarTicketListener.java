/*
 * Receives the result of re-querying a ticket from the payment screen and writes it back into
 * `PagarTicketNeposActivity`. Both paths read and modify the activity's `progressDialog` and
 * `ticket` directly, so both must already exist when a result arrives. Success replaces the
 * ticket, refreshes the screen, and logs events and metrics. Failure keeps the old ticket and logs
 * against its `mediaId`.
 */
package br.com.ralratro.mbframeworkestacionamento;

import br.com.ralratro.mbframeworkestacionamento.conexao.ApiRequest;
import br.com.ralratro.mbframeworkestacionamento.conexao.MetricsRequest;
import br.com.ralratro.mbframeworkestacionamento.conexao.RequestCallback;
import br.com.ralratro.mbframeworkestacionamento.modelo.ParkingSession;
import br.com.ralratro.mbframeworkestacionamento.util.EstacionamentoAnalytics;
import br.com.ralratro.mbframeworkestacionamento.util.EventBundleBuilder;
import br.com.ralratro.mbframeworkestacionamento.util.EventTracker;

public final class PagarTicketListener implements RequestCallback {
    /**
     * The screen whose fields this listener reads and writes.
     */
    public final PagarTicketNeposActivity activity;

    public PagarTicketListener(PagarTicketNeposActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onSuccess(ApiRequest result) {
        // A finishing activity gets no dialog handling and no updates.
        if (this.activity.isFinishing()) {
            return;
        }
        if (this.activity.progressDialog.isShowing()) {
            this.activity.progressDialog.dismiss();
        }

        // The ticket is replaced before `atualizarTela`, so the refresh shows the newly returned
        // session.
        this.activity.ticket = (ParkingSession) result.result;
        this.activity.atualizarTela();

        EventTracker.trackPaymentEvent(this.activity, EventTracker.buildConsultItemResultEvent(this.activity, R.string.mb_fb_cat_estacionamento, true, this.activity.ticket.mediaId));
        EstacionamentoAnalytics.trackEventWithDetails(this.activity, this.activity.getString(R.string.mb_ga_pagar_estacionamento), this.activity.getString(R.string.mb_ga_sucesso_ao_consultar_ticket), null, this.activity.ticket.mediaId + "", null, null, null);

        // On success, metrics are sent without checking for a tracking id.
        new MetricsRequest(this.activity, result, "consulta_ticket", MBFrameworkEstacionamento.getInstance(this.activity).getCodigoCliente(), this.activity.ticket.mediaId).execute();
    }

    @Override
    public final void onFailure(ApiRequest result) {
        if (this.activity.isFinishing()) {
            return;
        }
        if (this.activity.progressDialog.isShowing()) {
            this.activity.progressDialog.dismiss();
        }

        // The event and analytics label defaults to a fixed resource string.
        String errorLabel = this.activity.getString(R.string.mb_ga_erro_ao_consultar_ticket);
        // A failed request returns no session, so events use the previous ticket's `mediaId`;
        // `activity.ticket` must already be set here.
        EventBundleBuilder eventBundle = EventTracker.buildConsultItemResultEvent(this.activity, R.string.mb_fb_cat_estacionamento, false, this.activity.ticket.mediaId).withMessage(errorLabel);
        eventBundle.params.putString("usou_placa", null);
        EventTracker.trackPaymentEvent(this.activity, eventBundle);
        EstacionamentoAnalytics.trackEventWithDetails(this.activity, this.activity.getString(R.string.mb_ga_pagar_estacionamento), this.activity.getString(R.string.mb_ga_erro_ao_consultar_ticket), errorLabel, this.activity.ticket.mediaId + "", null, null, null);

        // Without a configured tracking id, failure handling stops before building metrics.
        if (MBFrameworkEstacionamento.getInstance(this.activity).getTrackingId() == null || MBFrameworkEstacionamento.getInstance(this.activity).getTrackingId().isEmpty()) {
            return;
        }

        // A non-empty server message replaces the label, but only for the metrics request.
        errorLabel = result.error.getMensagem().equalsIgnoreCase("") ? errorLabel : result.error.getMensagem();
        MetricsRequest metricsRequest = new MetricsRequest(this.activity, result, "consulta_ticket", MBFrameworkEstacionamento.getInstance(this.activity).getCodigoCliente(), "" + this.activity.ticket.mediaId);
        metricsRequest.hasError = true;
        metricsRequest.labelError = errorLabel;
        // The raw response body is attached so the metrics record what the server returned.
        metricsRequest.responseBody2 = result.getResponseBody();
        metricsRequest.execute();
    }
}
