/*
 * Bridges Dart calls to native Marketing Cloud and QR code features. When the Flutter engine is
 * configured, two event channels are bound to stream handlers held by the activity. One method
 * channel then dispatches each call by name, using the constants in MethodChannelFunctionsName
 * plus a literal "getToken". Most branches act and reply null at once, but the contact-key query
 * and the token request reply later, from SDK callbacks.
 */
package com.velnolix.base.zenlefen_mobile

import android.os.Bundle
import android.util.Log

import com.velnolix.base.zenlefen_mobile.notification.MarketingCloudNotification
import com.velnolix.base.zenlefen_mobile.qrcode_nfce.QRCodeNFCE
import com.velnolix.base.zenlefen_mobile.qrcode_nfce.models.QRCodeConfig
import com.velnolix.base.zenlefen_mobile.qrcode_nfce.stream.QRCodeAnalyticsStream
import com.velnolix.base.zenlefen_mobile.qrcode_nfce.stream.QRCodeStream
import com.salesforce.marketingcloud.sfmcsdk.SFMCSdk

import io.flutter.embedding.android.FlutterActivity
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.MethodChannel

class MainActivity : FlutterActivity() {

    private val CHANNEL = "com.zenlefen.base.zenlefen_mobile"

    private val CHANNEL_QRCODE_ANALYTICS = "com.zenlefen.base.zenlefen_mobile/qrcode"
    private val CHANNEL_QRCODE_RESULT = "com.zenlefen.base.zenlefen_mobile/result"

    /**
     * Kept as fields so every scanner opened through the method channel is handed the same
     * handlers that the event channels below are bound to.
     */
    var qrcodeAnalyticsStream = QRCodeAnalyticsStream()
    var qrCodeStream = QRCodeStream()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Routes the launching intent through the same path as intents delivered later.
        onNewIntent(intent)
    }

    override fun configureFlutterEngine(flutterEngine: FlutterEngine) {
        super.configureFlutterEngine(flutterEngine)

        // Dart receives scanner events only on these two names, so they must match the Dart side
        // exactly.
        EventChannel(flutterEngine.dartExecutor.binaryMessenger, CHANNEL_QRCODE_ANALYTICS).setStreamHandler(qrcodeAnalyticsStream)
        EventChannel(flutterEngine.dartExecutor.binaryMessenger, CHANNEL_QRCODE_RESULT).setStreamHandler(qrCodeStream)

        val activity = this
        MethodChannel(flutterEngine.dartExecutor.binaryMessenger, CHANNEL).setMethodCallHandler {
            call, result ->
            when(call.method) {
                MethodChannelFunctionsName.NOTIFICATION_PERMISSION -> {
                    MarketingCloudNotification.setEnablePush()
                    result.success(null)
                }
                MethodChannelFunctionsName.GEOREFERENCE_PERMISSION -> {
                    MarketingCloudNotification.setStartWatchingLocation()
                    result.success(null)
                }
                MethodChannelFunctionsName.SHOW_QRCODE_NFCE -> {
                    // Throws if apiKey is missing or not a string, so the call fails instead of
                    // opening the scanner.
                    val apiKey = call.argument<Any>("apiKey")!! as String
                    val config = QRCodeConfig(apiKey)
                    QRCodeNFCE(
                        activity,
                        activity.qrcodeAnalyticsStream,
                        config,
                        activity.qrCodeStream
                    ).showQRCode()
                    // Replies as soon as the scanner is shown; any later output can only travel
                    // through the streams passed in.
                    result.success(null)
                }
                MethodChannelFunctionsName.SET_FIRST_NAME -> {
                    // Expects the bare argument to be a string, not a map, unlike the apiKey and
                    // eventName calls.
                    MarketingCloudNotification.setFirstName(call.arguments as String)
                    result.success(null)
                }
                MethodChannelFunctionsName.SET_CONTACT_KEY -> {
                    MarketingCloudNotification.setContactKey(call.arguments as String)
                    result.success(null)
                }
                MethodChannelFunctionsName.MOBILE_APP_EVENT -> {
                    val eventName = call.argument<Any>("eventName")!! as String
                    // Attributes may be absent; a null map is passed through to trackEvent.
                    val attributes = call.argument<Map<String, Any>?>("attributes")
                    MarketingCloudNotification.trackEvent(eventName, attributes)
                    result.success(null)
                }
                MethodChannelFunctionsName.IS_CONNECTED_GET_CONTACT_KEY -> {
                    // The reply is sent from the SDK callback, so Dart waits until that callback
                    // runs.
                    SFMCSdk.requestSdk { sdk ->
                        sdk.mp {
                            val contactKey = it.moduleIdentity.profileId
                            val isConnected = it.initializationStatus.status().name

                            val returnedMap = hashMapOf<String, String?>(
                                "contactKey" to contactKey,
                                "status" to isConnected
                            )

                            Log.d("contactKey", contactKey.toString())
                            Log.d("isConnected", isConnected)
                            result.success(returnedMap)
                        }
                    }
                }
                MethodChannelFunctionsName.UNLINK_USER_FROM_MARKETING_CLOUD -> {
                    // Unlinks by overwriting the contact key with a fixed literal rather than
                    // clearing it.
                    MarketingCloudNotification.setContactKey("invalidateContactKey")
                    result.success(null)
                }
                "getToken" -> {
                    // Replies only when the token callback runs.
                    MarketingCloudNotification.getToken { result.success(it) }
                }
                else -> result.notImplemented()
            }
        }
    }
}
