/*
 * Robolectric tests that drive FcmService the way Firebase Messaging does and check what it posts.
 * Each test packs string pairs into a Bundle, wraps it in a RemoteMessage and passes it to
 * onMessageReceived. It then reads back the notification posted under FcmService.NOTIFICATION_ID
 * from the shadow NotificationManager. A notification is expected only after POST_NOTIFICATIONS is
 * granted. The last test skips the grant and expects nothing to be posted.
 */
package com.ixnonor.vocabulary.service

import android.Manifest
import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import android.os.Bundle
import com.google.firebase.messaging.RemoteMessage
import com.ixnonor.vocabulary.R
import com.ixnonor.vocabulary.ui.activities.HomeActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class FcmServiceTest {
    private val app = RuntimeEnvironment.getApplication()
    private val manager = app.getSystemService(NotificationManager::class.java)!!
    /**
     * JUnit builds a new test instance for each test, so each test gets a freshly created service.
     * The channel test relies on create() alone, since it receives no message.
     */
    private val service = Robolectric.buildService(FcmService::class.java).create().get()

    /** Hands the service a message as Firebase Messaging does, and returns what it posted. */
    private fun receive(vararg data: Pair<String, String>): Notification? {
        val bundle = Bundle()
        data.forEach { (key, value) -> bundle.putString(key, value) }
        service.onMessageReceived(RemoteMessage(bundle))
        // Both messages in the notification-message test use the same ID, so this returns the
        // latest one posted.
        return shadowOf(manager).getNotification(FcmService.NOTIFICATION_ID)
    }

    private fun grant() = shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)

    private fun Notification.text(key: String) = extras.getCharSequence(key)?.toString()

    /**
     * Reads the link from the Intent saved inside the notification's PendingIntent, without
     * sending it.
     */
    private fun Notification.deeplink() = shadowOf(contentIntent).savedIntent.getStringExtra("deeplink")

    @Test
    fun startsThroughManifestAndRegistersChannel() {
        val intent = Intent("com.google.firebase.MESSAGING_EVENT").setPackage(app.packageName)
        assertEquals(FcmService::class.java.name, app.packageManager.resolveService(intent, 0)!!.serviceInfo.name)
        val channel = manager.getNotificationChannel(FcmService.CHANNEL_ID)
        assertEquals(FcmService.CHANNEL_NAME, channel.name)
        assertEquals(FcmService.CHANNEL_DESC, channel.description)
    }

    @Test
    fun dataMessageNotifiesAndTapOpensHomeWithLink() {
        grant()
        val notification = receive("title" to "Sale", "body" to "New wallpapers", "link" to "app://home/7")!!
        assertEquals(FcmService.CHANNEL_ID, notification.channelId)
        assertEquals("Sale", notification.text(Notification.EXTRA_TITLE))
        assertEquals("New wallpapers", notification.text(Notification.EXTRA_TEXT))
        assertEquals("app://home/7", notification.deeplink())
        assertTrue(shadowOf(notification.contentIntent).isImmutable)

        // With this set, Robolectric throws if the started activity is not declared in the
        // manifest.
        shadowOf(app).checkActivities(true)
        notification.contentIntent.send()
        val started = shadowOf(app).nextStartedActivity
        assertEquals(HomeActivity::class.java.name, started.component!!.className)
        assertFalse(Robolectric.buildActivity(HomeActivity::class.java, started).setup().get().isFinishing)
    }

    @Test
    fun notificationMessageUsesItsTextOrAppName() {
        grant()
        // The "gcm.n.e" flag marks the bundle as a notification message, so its "gcm.n." keys fill
        // RemoteMessage.getNotification().
        val notification = receive("gcm.n.e" to "1", "gcm.n.title" to "Hello", "gcm.n.body" to "World")!!
        assertEquals("Hello", notification.text(Notification.EXTRA_TITLE))
        assertEquals("World", notification.text(Notification.EXTRA_TEXT))
        // A message without a link is expected to carry an empty string, not null.
        assertEquals("", notification.deeplink())

        val untitled = receive("gcm.n.e" to "1", "gcm.n.body" to "World")!!
        assertEquals(app.getString(R.string.app_name), untitled.text(Notification.EXTRA_TITLE))
    }

    @Test
    fun nothingIsPostedWithoutPermission() {
        assertNull(receive("title" to "Sale", "body" to "New wallpapers"))
    }
}
