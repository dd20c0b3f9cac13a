/*
 * Turns incoming Firebase Cloud Messaging pushes into local notifications that open HomeActivity.
 * The notification channel is registered in onCreate, before any message arrives, because on
 * Android 8 and later a notification posted to an unregistered channel is not shown. A message
 * goes from onMessageReceived to handleNotificationData, which takes title, body, image and link
 * from either the data map or the notification payload. createNotification then builds a
 * PendingIntent that carries the link as an extra and posts the notification.
 */
package com.ixnonor.vocabulary.service

import android.Manifest
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.BitmapFactory
import android.util.Log
import androidx.core.app.ActivityCompat
import androidx.core.app.NotificationChannelCompat
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import com.ixnonor.vocabulary.R
import com.ixnonor.vocabulary.ui.activities.HomeActivity

class FcmService : FirebaseMessagingService() {


    override fun onCreate() {
        super.onCreate()
        createNotificationChannel()
    }
    companion object{
        const val CHANNEL_ID = "holiday.wallpaper.app.seasonal.notification"
        const val CHANNEL_NAME = "Walking Tracker App"
        const val CHANNEL_DESC = "Channel for all notifications"
        const val NOTIFICATION_GROUP = "holiday.wallpaper.app.seasonal.group"
        /**
         * Every notification is posted under this one ID, so a new message replaces the one still
         * shown instead of stacking.
         */
        const val NOTIFICATION_ID = 69
    }

    private fun createNotificationChannel() {
        // Creating a channel whose ID already exists does not change its importance, so running
        // this on each service start leaves any user changes in place.
        val channel = NotificationChannelCompat.Builder(CHANNEL_ID, NotificationManagerCompat.IMPORTANCE_DEFAULT)
            .setDescription(CHANNEL_DESC)
            .setName(CHANNEL_NAME)
            .build()
        NotificationManagerCompat.from(this).createNotificationChannel(channel)
    }


    override fun onNewToken(newToken: String) {
        super.onNewToken(newToken)
    }

    override fun onMessageReceived(remoteMessage: RemoteMessage) {
        super.onMessageReceived(remoteMessage)
        handleNotificationData(remoteMessage)
    }

    private fun handleNotificationData(message: RemoteMessage) {
        // If the data map has any key, title and body come only from it, so a data message without
        // a "title" key gets a null title even when the notification payload has one.
        if (message.data.isNotEmpty()) {
            val notiTitle = message.data["title"]
            val notiBody = message.data["body"]
            val imageURL = message.data["image"]
            val deeplink = message.data["link"]
            Log.e("notificationdata", "Title -> 1 [" + notiTitle + "] Body noti->  [" + notiBody + "]")
            parseNotificationData(notiTitle, notiBody, imageURL, deeplink)
        } else {
            // The data map is empty on this branch, so the image and link lookups below yield
            // null, and the notification opens HomeActivity with an empty deeplink.
            val notiTitle = message.notification?.title ?: getString(R.string.app_name)
            val notiBody = message.notification?.body ?: ""
            val imageURL = message.data["image"]
            val deeplink = message.data["link"]
            Log.e("notificationdata", "Title noti [$notiTitle] Body noti [$notiBody]")
            parseNotificationData(notiTitle, notiBody, imageURL, deeplink)
        }
    }

    private fun parseNotificationData(
        notiTitle: String?,
        notiBody: String?,
        imgURL: String?,
        deeplink: String?,
    ) {
            createNotification(
                notiTitle,
                notiBody,
                imgURL,
                deeplink,

                )
    }

    fun createPendingIntentWithActivity(context: Context, data: String): PendingIntent {
        val intent = Intent(context, HomeActivity::class.java).apply {
            putExtra("deeplink", data)
            // CLEAR_TASK with NEW_TASK starts HomeActivity in a fresh task and drops any existing
            // back stack.
            flags = Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK
        }
        // With request code 0 and FLAG_UPDATE_CURRENT, every call matches the same PendingIntent
        // and overwrites its extras with the latest link. FLAG_IMMUTABLE is required from Android
        // 12.
        return PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
    }


    private fun createNotification(
        notiTitle: String?,
        notiBody: String?,
        imgURL: String?,
        deeplink: String?,
    ) {

        // A null link is turned into an empty string, so the "deeplink" extra is always present.
        val pendingIntent: PendingIntent = createPendingIntentWithActivity(
            applicationContext, deeplink?.let {
                Log.e("skjhad",it)
                it } ?: run {
                Log.e("skjhad", "deep link null")
                "" })

        val builder = NotificationCompat.Builder(this, CHANNEL_ID)

            .setContentTitle(notiTitle)
            .setContentText(notiBody)
            .setAutoCancel(true)
            .setSmallIcon(R.drawable.ic_btn_paint_theme)
            .setLargeIcon(BitmapFactory.decodeResource(resources, R.drawable.ic_btn_paint_theme))
            .setPriority(NotificationCompat.PRIORITY_DEFAULT)
            .setGroup(NOTIFICATION_GROUP)
            .setContentIntent(pendingIntent)
        val notification = builder.build()
        val notificationManager = NotificationManagerCompat.from(this)
        // Without the notification permission nothing is posted.
        if (ActivityCompat.checkSelfPermission(
                applicationContext,
                Manifest.permission.POST_NOTIFICATIONS
            ) != PackageManager.PERMISSION_GRANTED
        ) {
            return
        }
        notificationManager.notify(NOTIFICATION_ID, notification)

    }
}
