package com.zenlefen.parking.zenlefen_module_parking.parking.models

/** The "type" of an analytics event sent to Dart: a user action or a screen shown. */
enum class ParkingAnalyticsType {
    event,
    screen
}
