/*
 * Connects Flutter to native parking payment screens through one method channel and two event
 * channels, all registered in onAttachedToEngine, so that callback must run before any call
 * arrives because channel and context are lateinit. For the pay and receipt methods, onMethodCall
 * builds a gateway-specific config from the call arguments with getParkingModel. It then hands
 * that config to getParkingClass, which picks the matching Parking implementation by gatewayType.
 * Every Parking object receives the current activity and the same two stream instances that back
 * the event channels. The ActivityAware callbacks set and clear the activity field, so it may be
 * null when a call is handled.
 */
package com.zenlefen.parking.zenlefen_module_parking

import android.app.Activity
import android.content.Context
import android.os.Build
import android.util.Log
import com.zenlefen.parking.zenlefen_module_parking.analytics.AnalyticsStream
import com.zenlefen.parking.zenlefen_module_parking.parking.Parking
import com.zenlefen.parking.zenlefen_module_parking.parking.ParkingLinkc
import com.zenlefen.parking.zenlefen_module_parking.parking.ParkingNepos
import com.zenlefen.parking.zenlefen_module_parking.parking.ParkingWPS
import com.zenlefen.parking.zenlefen_module_parking.parking.models.ParkingLinkcConfig
import com.zenlefen.parking.zenlefen_module_parking.parking.models.ParkingNeposConfig
import com.zenlefen.parking.zenlefen_module_parking.parking.models.ParkingSdkConfig
import com.zenlefen.parking.zenlefen_module_parking.parking.models.ParkingWPSConfig
import com.zenlefen.parking.zenlefen_module_parking.parking.models.ParkingWPSCupomConfig
import com.zenlefen.parking.zenlefen_module_parking.parking.stream.ParkingStream
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.embedding.engine.plugins.FlutterPlugin.FlutterPluginBinding
import io.flutter.embedding.engine.plugins.activity.ActivityAware
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding
import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.MethodChannel.MethodCallHandler
import io.flutter.plugin.common.MethodChannel.Result
import org.json.JSONArray

private const val TAG = "ZenlefenModuleParkingP"

class ZenlefenModuleParkingPlugin : FlutterPlugin, MethodCallHandler, ActivityAware {

    /**
     * The same instance is the response event channel's stream handler and is passed to every
     * Parking object built in getParkingClass.
     */
    var parkingStream = ParkingStream()
    var parkingAnalyticsStream = AnalyticsStream()

    /**
     * The method channel uses this base name unchanged, and both event channel names are built
     * from it.
     */
    private val CHANNEL = "zenlefen_module_parking_channel"
    /**
     * Event channel names derive from the base name, e.g.
     * "zenlefen_module_parking_channel/analytics_event"; the Dart side must use identical strings.
     */
    private val CHANNEL_PARKING_RESPONSE = "${CHANNEL}/parking_response_event"
    private val CHANNEL_PARKING_ANALYTICS = "${CHANNEL}/analytics_event"

    /**
     * Assigned in onAttachedToEngine; onDetachedFromEngine reads it, so detaching before attaching
     * would throw UninitializedPropertyAccessException.
     */
    private lateinit var channel: MethodChannel
    private lateinit var context: Context
    /**
     * Null until onAttachedToEngine's activity counterpart runs and after either detach callback;
     * it is passed as-is to the Parking constructors.
     */
    private var activity: Activity? = null

    override fun onDetachedFromActivity() {
        Log.d(TAG, "plugin: onDetachedFromActivity")
        activity = null
    }

    override fun onReattachedToActivityForConfigChanges(binding: ActivityPluginBinding) {
        Log.d(TAG, "plugin: onReattachedToActivityForConfigChanges")
        activity = binding.activity
    }

    override fun onAttachedToActivity(binding: ActivityPluginBinding) {
        Log.d(TAG, "plugin: onAttachedToActivity")
        activity = binding.activity
    }

    /**
     * Cleared during a configuration change as well; onReattachedToActivityForConfigChanges
     * restores it from the new binding.
     */
    override fun onDetachedFromActivityForConfigChanges() {
        Log.d(TAG, "plugin: onDetachedFromActivityForConfigChanges")
        activity = null
    }

    override fun onAttachedToEngine(flutterPluginBinding: FlutterPluginBinding) {
        Log.d(TAG, "plugin: onAttachedToEngine")
        context = flutterPluginBinding.applicationContext

        EventChannel(flutterPluginBinding.binaryMessenger, CHANNEL_PARKING_ANALYTICS).setStreamHandler(parkingAnalyticsStream)
        EventChannel(flutterPluginBinding.binaryMessenger, CHANNEL_PARKING_RESPONSE).setStreamHandler(parkingStream)

        channel = MethodChannel(flutterPluginBinding.binaryMessenger, CHANNEL)
        channel.setMethodCallHandler(this)
    }

    override fun onMethodCall(call: MethodCall, result: Result) {
        Log.d(TAG, "plugin: onMethodCall")

        // Dispatch is by exact string comparison; any name not matched here falls through to
        // notImplemented.
        if (call.method == MethodChannelFunctionsName.PARKING_PAY_METHOD) {

            // The !! makes a missing userId throw a NullPointerException out of the handler, so
            // result is never called on this path.
            val userId = call.argument<String>("userId")!!
            // The config is built before coupons are parsed, so an unknown gatewayType or a
            // missing gateway argument fails first.
            val parkingModel = this.getParkingModel(call)

            // coupons arrive as a JSON array string
            val coupons = call.argument<String>("coupons")!!
            // Example: "[]" gives an empty list, and "[{\"title\":\"A\",\"idCupom\":\"1\",...}]"
            // gives one entry; JSONArray throws JSONException if the string is not a JSON array.
            val couponsJsonArray = JSONArray(coupons)
            val listCoupons: ArrayList<ParkingWPSCupomConfig> = ArrayList()

            for (i in 0 until couponsJsonArray.length()) {
                val objJson = couponsJsonArray.getJSONObject(i)
                // get throws JSONException for a missing key, and the String cast throws
                // ClassCastException if the value is, for example, a number.
                val title = objJson.get("title") as String
                val idcupom = objJson.get("idCupom") as String
                val description = objJson.get("description") as String
                val idpromo = objJson.get("idPromo") as String
                val endDate = objJson.get("endDate") as String
                val urlpicture = objJson.get("urlPicture") as String
                listCoupons.add(ParkingWPSCupomConfig(title, idcupom, description, idpromo, endDate, urlpicture))
            }

            // Coupons go to every branch of getParkingClass, but only the WPS constructor takes
            // them.
            val parkingClass = this.getParkingClass(parkingModel, userId, listCoupons)
            parkingClass.payTicket()
            // This reply only confirms that payTicket returned; it carries no payment outcome.
            result.success("open_parking_pay_called")

        } else if (call.method == MethodChannelFunctionsName.SHOW_RECEIPT_METHOD) {

            val userId = call.argument<String>("userId")!!
            val parkingModel = this.getParkingModel(call)
            // The receipt path has no coupon argument, so an empty list is passed.
            val parkingClass = this.getParkingClass(parkingModel, userId, arrayListOf())
            parkingClass.showExtract()
            result.success(null)

        } else if (call.method == "getPlatformVersion") {
            // Build.VERSION.RELEASE is the OS release string, giving a reply such as "Android 14".
            result.success("Android ${Build.VERSION.RELEASE}")
        } else {
            result.notImplemented()
        }
    }

    override fun onDetachedFromEngine(binding: FlutterPluginBinding) {
        Log.d(TAG, "plugin: onDetachedFromEngine")
        // Only the method-channel handler is removed here; the event channels were not stored in
        // fields.
        channel.setMethodCallHandler(null)
    }

    /**
     * Each branch requires every argument it reads to be present, because of the !! operators.
     * Several keys differ from the field names they fill: passwordGateway becomes password,
     * userGateway becomes username and isLogoHidden becomes logoHidden. gatewayType is read again
     * and stored on the config because getParkingClass switches on the config, not on the call.
     */
    private fun getParkingModel(call: MethodCall): ParkingSdkConfig {
        Log.d(TAG, "plugin: getParkingModel")
        val gatewayType = call.argument<String>("gatewayType")!!
        return when(gatewayType) {
            "nepos" -> {
                var parkingNeposConfig = ParkingNeposConfig(
                    urlGateway = call.argument("urlGateway")!!,
                    password = call.argument("passwordGateway")!!,
                    trackingId = call.argument("trackingId")!!,
                    idGarage = call.argument("idGarage")!!,
                    nameGarage = call.argument("nameGarage")!!,
                    logoHidden = call.argument("isLogoHidden")!!,
                    pixOn = call.argument("isPixOn")!!
                )
                // gatewayType is assigned the same key this branch matched, which keeps the cast
                // in getParkingClass consistent with the object built here.
                parkingNeposConfig.gatewayType = call.argument<String>("gatewayType")!!
                parkingNeposConfig.shoppingCode = call.argument<String>("shoppingCode")!!
                return parkingNeposConfig
            }

            "linkc" -> {
                var parkingLinkcConfig = ParkingLinkcConfig(
                    urlGateway = call.argument("urlGateway")!!,
                    username = call.argument("userGateway")!!,
                    password = call.argument("passwordGateway")!!,
                    trackingId = call.argument("trackingId")!!,
                    idGarage = call.argument("idGarage")!!,
                    logoHidden = call.argument("isLogoHidden")!!
                )
                parkingLinkcConfig.gatewayType = call.argument<String>("gatewayType")!!
                parkingLinkcConfig.shoppingCode = call.argument<String>("shoppingCode")!!
                return parkingLinkcConfig
            }

            "wps" -> {
                var parkingWPSConfig = ParkingWPSConfig(
                    urlGateway = call.argument("urlGateway")!!,
                    passwordGateway = call.argument("passwordGateway")!!,
                    trackingId = call.argument("trackingId")!!,
                    pixOn = call.argument("isPixOn")!!,
                    logoHidden = call.argument("isLogoHidden")!!,
                    paymentZero = call.argument("paymentZero")!!,
                    minValuePromo = call.argument("minValuePromo")!!,
                    idCupom = call.argument("idCupom")!!,
                    idPromo = call.argument("idPromo")!!,
                    titlePromo = call.argument("titlePromo")!!,
                    showAddCupom = call.argument("showAddCupom")!!,
                    idGarage = call.argument<String>("idGarage")!!.toInt(),
                    readerApiKey = call.argument("readerApiKey")!!
                )
                parkingWPSConfig.gatewayType = call.argument<String>("gatewayType")!!
                parkingWPSConfig.shoppingCode = call.argument<String>("shoppingCode")!!
                return parkingWPSConfig
            }
            else -> {
                // An unrecognised gatewayType, such as "foo", throws here, before any Parking
                // object or coupon list is built.
                throw Exception("not implemented getParkingModel")
            }
        }
    }

    /**
     * Chooses the implementation from parkingModel.gatewayType and casts the config to that
     * branch's type. The cast matches because getParkingModel stores the key it switched on.
     */
    private fun getParkingClass(parkingModel: ParkingSdkConfig, userId: String, coupons: ArrayList<ParkingWPSCupomConfig>): Parking {
        Log.d(TAG, "plugin: getParkingClass")
        return when(parkingModel.gatewayType) {
            "nepos" -> {
                // activity is passed even when it is null, for example between
                // onDetachedFromActivityForConfigChanges and reattachment.
                ParkingNepos(activity, userId, parkingAnalyticsStream, parkingModel as ParkingNeposConfig, parkingStream)
            }
            "linkc" -> {
                ParkingLinkc(activity, userId, parkingAnalyticsStream, parkingModel as ParkingLinkcConfig, parkingStream)
            }
            "wps" -> {
                ParkingWPS(activity, userId, parkingAnalyticsStream, parkingModel as ParkingWPSConfig, parkingStream, coupons)
            }
            else -> {
                // This branch throws only for a config whose gatewayType was changed after
                // getParkingModel, because getParkingModel already rejects unknown keys.
                throw Exception("not implemented getParkingClass")
            }
        }
    }
}
