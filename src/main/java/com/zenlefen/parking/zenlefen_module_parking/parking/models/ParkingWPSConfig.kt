/*
 * Settings for the wps gateway, including coupon and promotion fields held as strings; gatewayType
 * is fixed to "wps" and shoppingCode starts empty.
 */
package com.zenlefen.parking.zenlefen_module_parking.parking.models

/**
 * Unlike the linkc and nepos configs, idGarage here is an Int.
 */
class ParkingWPSConfig(
    val urlGateway: String,
    val passwordGateway: String,
    val trackingId: String,
    val pixOn: String,
    val logoHidden: String,
    val paymentZero: String,
    val minValuePromo: String,
    val idCupom: String,
    val idPromo: String,
    val titlePromo: String,
    val showAddCupom: String,
    val idGarage: Int,
    val readerApiKey: String
) : ParkingSdkConfig(
    gatewayType = "wps",
    shoppingCode = ""
)
