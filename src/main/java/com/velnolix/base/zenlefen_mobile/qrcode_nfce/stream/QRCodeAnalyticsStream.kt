/*
 * Forwards analytics maps to a Flutter EventChannel listener. onListen stores the sink and
 * onCancel clears it. sendEventAnalytics does nothing while no listener is attached, so those
 * events are dropped.
 */
package com.velnolix.base.zenlefen_mobile.qrcode_nfce.stream

import io.flutter.plugin.common.EventChannel

class QRCodeAnalyticsStream: EventChannel.StreamHandler {
    var sink: EventChannel.EventSink?  = null

    fun sendEventAnalytics(event: Map<String, Any>) {
        sink?.success(event)
    }

    override fun onListen(arguments: Any?, events: EventChannel.EventSink?) {
        sink = events
    }

    override fun onCancel(arguments: Any?) {
        sink = null

    }
}
