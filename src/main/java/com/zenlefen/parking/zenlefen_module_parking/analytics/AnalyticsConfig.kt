/*
 * Holds one analytics event's action, category and type.
 */
package com.zenlefen.parking.zenlefen_module_parking.analytics

data class AnalyticsConfig(
    val action: String,
    val category: String,
    val type: String
) {
    fun toJson(): MutableMap<String, Any> {
        // Builds a new mutable map on each call, so a caller can add keys without changing this
        // object.
        return mutableMapOf("category" to category, "action" to action, "type" to type)
    }
}
