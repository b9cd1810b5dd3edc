/*
 * Configures the Marketing Cloud push SDK from string resources, with inbox, analytics and
 * geofencing enabled. Notifications are built from the SDK's default builder and channel.
 * getActivityForApplicationOrUrl picks the tap target: the message URL when there is one,
 * otherwise MainActivity. That target is wrapped for push-open analytics before it is set on the
 * notification. The same method also serves as the SDK's URL handler.
 */
package com.velnolix.base.zenlefen_mobile

import android.app.Application
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.util.Log

import androidx.core.app.NotificationCompat

import com.salesforce.marketingcloud.MarketingCloudConfig
import com.salesforce.marketingcloud.notifications.NotificationCustomizationOptions
import com.salesforce.marketingcloud.notifications.NotificationManager
import com.salesforce.marketingcloud.sfmcsdk.SFMCSdk
import com.salesforce.marketingcloud.sfmcsdk.SFMCSdkModuleConfig

import java.util.Random

/**
 * Application class that configures the Marketing Cloud SDK when the process starts.
 */

class MainApplication: Application() {


    override fun onCreate() {
        super.onCreate()

        try {
            // These values come from string resources. Any failure in this block leaves the SDK
            // unconfigured; the catch below logs it without rethrowing.
            val applicationId = getString(R.string.applicationId)
            val accessToken = getString(R.string.accessToken)
            val senderId = getString(R.string.senderId)
            val marketCloudServerUrl = getString(R.string.serverUrl)
            val mid = getString(R.string.mId)
            val applicationContext = applicationContext

            // The module builder is created first but built only after the push config is attached
            // below, because SFMCSdk.configure takes the finished module config.
            val sfmcSdk = SFMCSdkModuleConfig.Builder()
            val cloudConfig = MarketingCloudConfig.builder().apply {

                this.setApplicationId(applicationId)
                this.setAccessToken(accessToken)
                this.setSenderId(senderId)
                this.setMarketingCloudServerUrl(marketCloudServerUrl)
                this.setMid(mid)
                this.setInboxEnabled(true)
                this.setAnalyticsEnabled(true)
                this.setGeofencingEnabled(true)

                this.setNotificationCustomizationOptions(
                    NotificationCustomizationOptions.create { context, notificationMessage ->
                        try {
                            // SDK provides a method to create the default notification channel and return its identifier.
                            val notificationChannelId: String =
                                NotificationManager.createDefaultNotificationChannel(context)

                            // Create a NotificationCompat.Builder using the static getDefaultNotificationBuilder() method.
                            // This provides the basic configuration of a standard notification for the given context and payload.
                            val builder = NotificationManager.getDefaultNotificationBuilder(
                                context,
                                notificationMessage,
                                notificationChannelId,
                                R.mipmap.ic_notification
                            )

                            builder.setContentIntent(
                                // Wrap the PendingIntent so that analytics for "push opens" are sent
                                NotificationManager.redirectIntentForAnalytics(
                                    context,
                                    getActivityForApplicationOrUrl(
                                        context,
                                        notificationMessage.url()
                                    ),
                                    notificationMessage,
                                    true
                                )
                            )
                        }catch (e: Exception){
                            // On any failure the lambda logs the error and still returns a
                            // builder, one with no content or tap target set.
                            Log.i("SFMCSdk", e.message ?: "Something went wrong on setNotificationCustomizationOptions.")
                            NotificationCompat.Builder(context, "")
                        }
                    })
                // Links opened by the SDK use the same resolution as notification taps.
                this.setUrlHandler { context, url, _ ->
                    getActivityForApplicationOrUrl(context, url)
                }
            }.build(applicationContext)

            with(sfmcSdk) {
                this.setPushModuleConfig(cloudConfig)
            }

            // The cast holds because an Application's applicationContext is the Application
            // itself.
            SFMCSdk.configure(applicationContext as Application, sfmcSdk.build())


        }catch (e: Exception){
            Log.e("SFMCSdk", "Something went wrong while configuring SFMCSdk.", e)
        }
    }
    /**
     * Returns a PendingIntent that views the given URL, or opens MainActivity when the URL is
     * null. It is marked immutable because recent Android versions require a mutability flag.
     */
    fun getActivityForApplicationOrUrl(
        context: Context,
        url: String?
    ): PendingIntent {
        return PendingIntent.getActivity(
            context,
            Random().nextInt(),
            url?.let { Intent(Intent.ACTION_VIEW, Uri.parse(url)) }
                ?: Intent(context, MainActivity::class.java),
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
    }
}
