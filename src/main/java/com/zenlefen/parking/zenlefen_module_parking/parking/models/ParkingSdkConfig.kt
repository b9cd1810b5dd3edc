/*
 * Base type for gateway settings; each subclass shown fixes gatewayType, and both fields stay
 * mutable.
 */
package com.zenlefen.parking.zenlefen_module_parking.parking.models

open class ParkingSdkConfig(
    var gatewayType: String,
    var shoppingCode: String?
)
