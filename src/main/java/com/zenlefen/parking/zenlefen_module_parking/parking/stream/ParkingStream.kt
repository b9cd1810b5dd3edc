/*
 * Sends response maps to Dart over a Flutter event channel while Dart is listening.
 */
package com.zenlefen.parking.zenlefen_module_parking.parking.stream

import io.flutter.plugin.common.EventChannel

class ParkingStream: EventChannel.StreamHandler {
    var sink: EventChannel.EventSink?  = null

    fun sendEventResponse(event: Map<String, Any>) {
        // Before Dart listens or after it cancels, the sink is null, so the event is silently
        // dropped rather than queued.
        sink?.success(event)
    }

    override fun onListen(arguments: Any?, events: EventChannel.EventSink?) {
        sink = events
    }

    override fun onCancel(arguments: Any?) {
        sink = null
    }
}
