/*
 * Wraps one response string, and toJson returns it in a new single-entry mutable map under the key
 * response.
 */
package com.velnolix.base.zenlefen_mobile.qrcode_nfce.models

data class QRCodeResponseConfig(
    val response: String
) {
    fun toJson(): MutableMap<String, Any> {
        return mutableMapOf(
            "response" to response
        )
    }
}
