/*
 * Sends analytics event maps to a Flutter event-channel listener, and keeps the sink only from
 * onListen until onCancel.
 */
package com.zenlefen.parking.zenlefen_module_parking.analytics

import io.flutter.plugin.common.EventChannel

class AnalyticsStream : EventChannel.StreamHandler {
    var sink: EventChannel.EventSink? = null

    fun sendEventAnalytics(event: Map<String, Any>) {
        // If no listener is attached, the sink is null and the event is dropped.
        sink?.success(event)
    }

    override fun onListen(arguments: Any?, events: EventChannel.EventSink?) {
        sink = events
    }

    override fun onCancel(arguments: Any?) {
        sink = null
    }
}
