package com.velnolix.base.zenlefen_mobile.qrcode_nfce

import android.app.Activity

import br.com.ralratro.mbleitornf.MBLeitorNF
import br.com.ralratro.mbleitornf.MBLeitorNFListener
import com.velnolix.base.zenlefen_mobile.qrcode_nfce.models.QRCodeAnalyticsStreamConfig
import com.velnolix.base.zenlefen_mobile.qrcode_nfce.models.QRCodeConfig
import com.velnolix.base.zenlefen_mobile.qrcode_nfce.models.QRCodeResponseConfig
import com.velnolix.base.zenlefen_mobile.qrcode_nfce.stream.QRCodeAnalyticsStream
import com.velnolix.base.zenlefen_mobile.qrcode_nfce.stream.QRCodeStream

/**
 * Opens the receipt reader with the given apiKey. The read receipt URL goes to Dart on the result
 * stream; the reader's events and cancellations go on the analytics stream.
 */
class QRCodeNFCE(
    private val activity: Activity,
    private val analyticsStream: QRCodeAnalyticsStream,
    private val config: QRCodeConfig,
    private val responseStream: QRCodeStream
) : MBLeitorNFListener {

    fun showQRCode() {
        val leitor = MBLeitorNF.getInstance(activity)
        leitor.setMBLeitorNFListener(this)
        leitor.iniciarLeitor(config.apiKey)
    }

    override fun completouLeituraComQrCode(urlPrincipal: String) {
        responseStream.sendEventResponse(QRCodeResponseConfig(urlPrincipal).toJson())
    }

    override fun registrouEvento(tipoEvento: MBLeitorNF.TipoEvento, errorMessage: String?, exception: String?) {
        sendAnalytics("sdk: ${tipoEvento.name} - $errorMessage", "qrcode_nfce", "event")
    }

    override fun cancelouLeituraComAcao(action: MBLeitorNF.TipoAcao) {
        sendAnalytics("sdk: cancelou - ${action.name}", "qrcode_nfce", "event")
    }

    // The reader reports some events from its connection's worker thread; event sinks take events
    // on the main thread.
    private fun sendAnalytics(action: String, category: String, type: String) {
        activity.runOnUiThread {
            analyticsStream.sendEventAnalytics(QRCodeAnalyticsStreamConfig(action, category, type).toJson())
        }
    }
}
