/*
 * Settings for the nepos gateway, all held as strings; gatewayType is fixed to "nepos" and
 * shoppingCode starts empty.
 */
package com.zenlefen.parking.zenlefen_module_parking.parking.models

class ParkingNeposConfig(
    val urlGateway: String,
    val password: String,
    val trackingId: String,
    val idGarage: String,
    val nameGarage: String,
    val logoHidden: String,
    val pixOn: String,
) : ParkingSdkConfig(
    gatewayType = "nepos",
    shoppingCode = ""
)
