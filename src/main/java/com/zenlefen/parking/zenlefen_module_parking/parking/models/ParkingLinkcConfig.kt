/*
 * Settings for the linkc gateway; gatewayType is fixed to "linkc" and shoppingCode starts empty.
 */
package com.zenlefen.parking.zenlefen_module_parking.parking.models

class ParkingLinkcConfig(
    val urlGateway: String,
    val username: String,
    val password: String,
    val trackingId: String,
    val idGarage: String,
    val logoHidden: String,
) : ParkingSdkConfig(
    gatewayType = "linkc",
    shoppingCode = ""
)
