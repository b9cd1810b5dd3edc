/*
 * Holds the method-channel names as string constants so the Kotlin handler and the Dart caller
 * match on identical text; onMethodCall compares call.method against PARKING_PAY_METHOD and
 * SHOW_RECEIPT_METHOD.
 */
package com.zenlefen.parking.zenlefen_module_parking

object MethodChannelFunctionsName {
    const val SET_FIRST_NAME = "setFirstName"
    const val SET_CONTACT_KEY = "setContactKey"
    const val IS_CONNECTED_GET_CONTACT_KEY = "getIsConnectedAndContactKey"
    const val UNLINK_USER_FROM_MARKETING_CLOUD = "unlinkUserFromMarketingCloud"

    // parking
    const val PARKING_PAY_METHOD = "open_parking_pay"
    const val SHOW_RECEIPT_METHOD = "open_parking_receipts"

    const val SHOW_QRCODE_NFCE = "open_qrcode_nfce"

    const val ACTIVITY_METHOD = "open_native_screen"
    const val CHECK_OPEN_APP_FOR_NOTIFICATION = "checkOpenAppForNotification"
}
