/*
 * Holds one coupon's title, ids, description, end date and picture URL, all as strings.
 */
package com.zenlefen.parking.zenlefen_module_parking.parking.models

class ParkingWPSCupomConfig(
    val title: String,
    val idCupom: String,
    val description: String,
    val idPromo: String,
    val endDate: String,
    val urlPicture: String
)
