/*
 * Method-channel call names; each value must equal the string Dart sends for that call.
 */
package com.velnolix.base.zenlefen_mobile

object MethodChannelFunctionsName {

  /**
   * Values differ from the constant names, so search by value when tracing a Dart call.
   */
  const val NOTIFICATION_PERMISSION = "setEnablePush"
  const val UNLINK_USER_FROM_MARKETING_CLOUD = "unlinkUserFromMarketingCloud"
  const val IS_CONNECTED_GET_CONTACT_KEY = "getIsConnectedAndContactKey"
  const val GEOREFERENCE_PERMISSION = "setGeoReference"
  const val SHOW_QRCODE_NFCE = "open_qrcode_nfce"
  const val ACTIVITY_METHOD = "open_native_screen"
  const val SET_FIRST_NAME = "setFirstName"
  const val SET_CONTACT_KEY = "setContactKey"
  const val MOBILE_APP_EVENT = "mobileAppEvent"
}
