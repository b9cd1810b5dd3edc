/*
 * Forwards analytics event maps to a Dart listener over an event channel, keeping the sink only
 * while one listens.
 */
package com.velnolix.base.zenlefen_mobile

import io.flutter.plugin.common.EventChannel

class AnalyticsStream: EventChannel.StreamHandler {
    var sink: EventChannel.EventSink? = null

    fun sendEventAnalytics(event: Map<String, Any?>){
        // Dropped when nothing listens.
        sink?.let {
            it.success(event)
        }
    }

    override fun onListen(arguments: Any?, events: EventChannel.EventSink?) {
        sink = events
    }

    override fun onCancel(arguments: Any?) {
        sink = null
    }

}
