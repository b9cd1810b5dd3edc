/*
 * Wraps one response string and exposes it under the key "response".
 */
package com.zenlefen.parking.zenlefen_module_parking.parking.models

data class ParkingResponseConfig(val response: String) {
    fun toJson(): MutableMap<String, Any> {
        return mutableMapOf("response" to response)
    }
}
