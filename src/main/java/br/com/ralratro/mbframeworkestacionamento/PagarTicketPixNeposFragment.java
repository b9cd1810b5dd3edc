/*
 * Shows a Pix payment page for a parking ticket in a WebView and tracks its status through a timer
 * built on this fragment. The transaction comes in the "transacao_pix" argument. onCreateView
 * loads its validation URL and starts the timer, onResume restarts the timer and onDestroy cancels
 * it. Request results land in onSuccess or onFailure. Validation status 6 stores the receipt,
 * notifies the host listener and opens the receipt screen. Error codes 9, 11 and 12 notify the
 * listener and show a blocking error dialog. Both callbacks ignore results while isDialogoAberto
 * reports an open dialog.
 */
package br.com.ralratro.mbframeworkestacionamento;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ProgressBar;

import androidx.appcompat.app.AlertDialog;

import br.com.ralratro.mbframeworkestacionamento.conexao.ApiRequest;
import br.com.ralratro.mbframeworkestacionamento.conexao.PedidoValidacaoRequest;
import br.com.ralratro.mbframeworkestacionamento.conexao.RequestCallback;
import br.com.ralratro.mbframeworkestacionamento.modelo.MBMeioPagamento;
import br.com.ralratro.mbframeworkestacionamento.modelo.MediaValidation;
import br.com.ralratro.mbframeworkestacionamento.modelo.ParkingPayment;
import br.com.ralratro.mbframeworkestacionamento.modelo.ParkingSession;
import br.com.ralratro.mbframeworkestacionamento.util.EstacionamentoAnalytics;
import br.com.ralratro.mbframeworkestacionamento.util.EventBundleBuilder;
import br.com.ralratro.mbframeworkestacionamento.util.EventTracker;
import br.com.ralratro.mbframeworkestacionamento.util.ReceiptStorage;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;

public class PagarTicketPixNeposFragment extends PagarPixFragment implements RequestCallback {
    public static final int CODIGO_INICIAL = 0;
    /**
     * Error dialog from onFailure. While it is showing, isDialogoAberto is true and further
     * results are dropped. onDestroy dismisses it.
     */
    public AlertDialog dialogErro;

    /**
     * Transaction read from the arguments. onFailure reads its media.mediaId for the listener and
     * both trackers.
     */
    public MediaValidation transacao;
    public WebView webviewPagamento;

    public ProgressBar progressBar2;

    /**
     * Latest successful result. Its paymentType is overwritten with 2 before it is saved, reported
     * or sent to the receipt screen.
     */
    public ParkingPayment reciboNepos;

    /**
     * Session taken from transacao.media; getCodigoPix returns its mediaId.
     */
    public ParkingSession dadosPix;

    /**
     * Cancelled in onDestroy whenever it is non-null.
     */
    public PedidoValidacaoRequest conexaoNepos;

    @Override
    public final void onSuccess(ApiRequest conexao) {
        // A result that arrives while any dialog is open is dropped entirely, even a successful
        // one.
        if (!isDialogoAberto()) {
            reciboNepos = (ParkingPayment) conexao.result;
            reciboNepos.paymentType = 2;

            // Only status 6 ends the flow here. Any other status leaves the timer running and the
            // screen unchanged, waiting for a later result.
            if (reciboNepos.validationStatus == 6) {
                if (timer != null) {
                    timer.cancel();
                }
                // The listener callback and both analytics events run only when saveReceipt
                // returns true; the receipt screen opens either way.
                if (ReceiptStorage.saveReceipt(requireContext(), MBFrameworkEstacionamento.getInstance(requireContext()).getCodigoCliente(),
                        MBFrameworkEstacionamento.getInstance(requireContext()).getMBGaragemNepos().getAgregadorIdEstacionamento(),
                        reciboNepos.transactionDate, reciboNepos.integrationId, reciboNepos.amountPaidCents,
                        reciboNepos.paymentType)) {
                    if (MBFrameworkEstacionamento.getInstance(requireContext()).getNeposListener() != null) {
                        // The listener gets the receipt fields, the parking id from the Nepos
                        // garage and Pix as the payment type.
                        MBFrameworkEstacionamento.getInstance(requireContext()).getNeposListener().sucessoAoRealizarPagamentoNepos(reciboNepos.mediaId, reciboNepos.integrationId, reciboNepos.amountPaidCents, reciboNepos.validationDateTime, reciboNepos.transactionDate, reciboNepos.receiptNumber, reciboNepos.receiptSeries, MBFrameworkEstacionamento.getInstance(requireContext()).getMBGaragemNepos().getIdEstacionamento(), MBMeioPagamento.MBTipoPagamento.MBTipoPagamentoPix);
                    }
                    EventTracker.trackPaymentEvent(requireContext(), new EventBundleBuilder(R.string.mb_fb_cat_estacionamento, requireContext(), "pagar_estacionamento_pix_concluido")
                            .withSuccess(true)
                            .withTicket(reciboNepos.mediaId)
                            .withOptionalPromotionId(null)
                            .withCouponId(null)
                            .withPlate(null)
                            .withPlateUsed(null));
                    EstacionamentoAnalytics.trackSimpleEvent(requireContext(), getString(R.string.mb_ga_pagar_estacionamento), getString(R.string.mb_ga_pagamento_pix_realizado_com_sucesso), "" + reciboNepos.mediaId);
                }
                // The receipt screen gets the receipt with the "comprovante" flag set to true.
                // This activity then returns RESULT_OK and finishes, so the user lands on the
                // receipt.
                Intent intent = new Intent(requireContext(), ReciboNeposActivity.class);
                intent.putExtra("recibo_nepos", reciboNepos);
                intent.putExtra("comprovante", true);
                startActivity(intent);
                requireActivity().setResult(Activity.RESULT_OK);
                requireActivity().finish();
            }
        }
    }

    @Override
    public final void onFailure(ApiRequest conexao) {
        if (!isDialogoAberto()) {
            // Only codes 9, 11 and 12 end the flow. Any other failure is ignored and the timer
            // keeps running.
            if (conexao.error.codigo == 11 || conexao.error.codigo == 12 || conexao.error.codigo == 9) {
                if (timer != null) {
                    timer.cancel();
                }

                String mensagemDefault;
                // Code 9 gets the Pix connection message, codes 11 and 12 the generic
                // ticket-payment message. The same text goes to the listener and to the dialog.
                if (conexao.error.codigo == 9) {
                    mensagemDefault = getString(R.string.mb_erro_conexao_pix);
                } else {
                    mensagemDefault = getString(R.string.mb_erro_conexao_pagar_ticket);
                }
                if (MBFrameworkEstacionamento.getInstance(requireContext()).getNeposListener() != null) {
                    // Relies on transacao and its media being set, as they are whenever
                    // onCreateView started the timer.
                    MBFrameworkEstacionamento.getInstance(requireContext()).getNeposListener().erroAoRealizarPagamentoNepos(transacao.media.mediaId, mensagemDefault, String.valueOf(conexao.error.codigo), MBMeioPagamento.MBTipoPagamento.MBTipoPagamentoPix);
                }

                EventTracker.trackPaymentEvent(requireContext(), new EventBundleBuilder(R.string.mb_fb_cat_estacionamento, requireContext(), "pagar_estacionamento_pix_concluido")
                        .withSuccess(false)
                        .withTicket(transacao.media.mediaId)
                        .withOptionalPromotionId(null)
                        .withCouponId(null)
                        .withPlate(null)
                        .withPlateUsed(null));

                EstacionamentoAnalytics.trackSimpleEvent(requireContext(), getString(R.string.mb_ga_pagar_estacionamento), getString(R.string.mb_ga_erro_ao_pagar), "" + transacao.media.mediaId);

                if (!isDialogoAberto()) {
                    // The dialog is not cancelable, so back and outside taps do nothing and it
                    // closes only through its OK button, handled by PixCancelClickListener.
                    dialogErro = new MaterialAlertDialogBuilder(requireContext()).setTitle(R.string.mb_erro).setMessage(mensagemDefault).setCancelable(false).setPositiveButton(R.string.mb_ok, new PixCancelClickListener(this)).create();
                    dialogErro.show();
                }
            }
        }
    }

    /**
     * Returns the session's mediaId as the Pix code, or null while dadosPix is unset, for example
     * when the arguments had no transaction with media.
     */
    @Override
    public final String getCodigoPix() {
        String sessionMediaId = null;

        if (null != dadosPix) {
            sessionMediaId = dadosPix.mediaId;
        }

        return sessionMediaId;

    }

    /**
     * Inflates the layout. Only when the arguments hold a transaction with media does it set up
     * the WebView, load transacao.validationUrl and start the timer. Otherwise it returns the bare
     * layout, and webviewPagamento, progressBar2 and the timer stay unset.
     */
    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.mb_pagar_ticket_estacionamento_pix_frag, container, false);

        if (null != getArguments()) {
            transacao = getArguments().getParcelable("transacao_pix");

            if (null != transacao && null != transacao.media) {
                dadosPix = transacao.media;

                webviewPagamento = root.findViewById(R.id.webview_pagamento_pix_nepos);
                progressBar2 = root.findViewById(R.id.webview_progress_nota);
                progressBar2.setMax(100);
                // JavaScript and DOM storage are enabled for the payment page. Pinch zoom is
                // allowed with on-screen controls hidden, and the page is fitted to the screen
                // width.
                webviewPagamento.getSettings().setJavaScriptEnabled(true);
                webviewPagamento.getSettings().setSupportZoom(true);
                webviewPagamento.getSettings().setBuiltInZoomControls(true);
                webviewPagamento.getSettings().setDisplayZoomControls(false);
                webviewPagamento.getSettings().setLoadWithOverviewMode(true);
                webviewPagamento.getSettings().setUseWideViewPort(true);
                webviewPagamento.getSettings().setDomStorageEnabled(true);
                webviewPagamento.setWebViewClient(new WebViewLoadingClient(this));
                webviewPagamento.loadUrl(transacao.validationUrl);

                // A timer is created only the first time. An existing one is cancelled before
                // start, so a recreated view restarts it rather than stacking a second countdown.
                if (timer == null) {
                    timer = new PixPollingTimer(this);
                } else {
                    timer.cancel();
                }

                timer.start();
            }
        }

        return root;
    }

    @Override
    public final void onDestroy() {
        // The pending request, the timer and any open error dialog are stopped before
        // super.onDestroy so none of them outlives the fragment.
        if (conexaoNepos != null) {
            conexaoNepos.cancel();
        }

        if (timer != null) {
            timer.cancel();
        }

        if (dialogErro != null && dialogErro.isShowing()) {
            dialogErro.dismiss();
        }

        super.onDestroy();
    }

    /**
     * webviewPagamento is assigned only when onCreateView found a transaction with media, so it
     * may be null here.
     */
    @Override
    public final void onPause() {
        super.onPause();
        if (webviewPagamento != null) {
            webviewPagamento.onPause();
        }
    }

    /**
     * Resumes the WebView and restarts the timer whenever a transaction with media is present.
     * Because onCreateView already started the timer, the first resume cancels it and starts it
     * again.
     */
    @Override
    public final void onResume() {
        super.onResume();
        if (webviewPagamento != null) {
            webviewPagamento.onResume();
        }

        if (null != transacao && null != transacao.media) {
            if (timer == null) {
                timer = new PixPollingTimer(this);
            } else {
                timer.cancel();
            }

            timer.start();
        }
    }

    /**
     * True when this fragment's error dialog is showing or the parent reports an open dialog;
     * onSuccess and onFailure use it to skip results.
     */
    @Override
    public final boolean isDialogoAberto() {
        return ((dialogErro != null && dialogErro.isShowing()) || super.isDialogoAberto());
    }
}
