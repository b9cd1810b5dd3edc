/*
 * Carries the apiKey that QRCodeNFCE passes to the receipt reader.
 */
package com.velnolix.base.zenlefen_mobile.qrcode_nfce.models

data class QRCodeConfig(
    val apiKey: String
)
