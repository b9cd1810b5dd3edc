/*
 * Companion functions drive the Marketing Cloud SDK without an instance. Every function except
 * trackEvent runs its work inside a SFMCSdk.requestSdk callback, so nothing happens until that
 * callback fires. Those callbacks set the profile id or first name, hand back the push token, or
 * turn on push and geofence messaging.
 */
package com.velnolix.base.zenlefen_mobile.notification

import android.util.Log
import com.salesforce.marketingcloud.sfmcsdk.SFMCSdk
import com.salesforce.marketingcloud.sfmcsdk.components.events.EventManager
import org.json.JSONObject

class MarketingCloudNotification {
    companion object {

        /**
         * Sets the profile id first, then logs the SDK state's PUSH entry as JSON indented by two
         * spaces. That log reflects push state just after the id is set.
         */
        fun setContactKey(salesForceId: String) {
            SFMCSdk.requestSdk { sdk ->
                sdk.identity.setProfileId(salesForceId)

                sdk.mp {
                    Log.i(
                        SFMCSdk::class.java.simpleName,
                        (sdk.getSdkState()["PUSH"] as JSONObject).toString( /* indent spaces = */2)
                    )
                }
            }
        }

        fun setFirstName(name: String) {
            SFMCSdk.requestSdk{ sdk ->
                sdk.identity.setProfileAttribute("FirstName", name)
            }
        }

        /** The token, null while none is available, reaches onToken once the SDK is ready. */
        fun getToken(onToken: (String?) -> Unit) {
            SFMCSdk.requestSdk { sdk ->
                sdk.mp {
                    it.pushMessageManager.pushToken?.let {
                        Log.d("TOKEN", it) }
                    onToken(it.pushMessageManager.pushToken)
                }
            }
        }

        fun setEnablePush() {
            SFMCSdk.requestSdk { sdk ->
                sdk.mp {
                    // Register the device for Push
                    it.pushMessageManager.enablePush()
                }
            }
        }

        fun setStartWatchingLocation() {
            SFMCSdk.requestSdk { sdk ->
                sdk.mp { it.regionMessageManager.enableGeofenceMessaging() }
            }
        }

        /**
         * Calls SFMCSdk.track directly instead of going through requestSdk. A null map sends an
         * event with only the name; any other map, even an empty one, is passed as the attributes.
         */
        fun trackEvent(eventName: String, attributes: Map<String, Any>?) {
            if (attributes == null) {
                SFMCSdk.track(EventManager.customEvent(eventName))
            } else {
                SFMCSdk.track(EventManager.customEvent(eventName, attributes))
            }
        }

    }
}
