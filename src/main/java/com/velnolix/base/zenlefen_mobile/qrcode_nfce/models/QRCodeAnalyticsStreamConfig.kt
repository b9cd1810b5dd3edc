/*
 * Holds the action, category and type of a QR code analytics event, and toJson returns them as a
 * new mutable map keyed by those names.
 */
package com.velnolix.base.zenlefen_mobile.qrcode_nfce.models

data class QRCodeAnalyticsStreamConfig(
    val action: String,
    val category: String,
    val type: String
) {
    fun toJson(): MutableMap<String, Any> {
        return mutableMapOf(
            "category" to category,
            "action" to action,
            "type" to type
        )
    }
}
