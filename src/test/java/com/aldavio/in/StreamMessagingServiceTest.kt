/*
 * Calls onMessageReceived on a created StreamMessagingService and inspects what the shadow
 * NotificationManager posted. The tests pin the channel, title, text, tap target and auto-cancel
 * flag. They also show that nothing is posted without POST_NOTIFICATIONS or for a message without
 * a title, and that a newer message replaces the previous notification.
 */
package com.aldavio.`in`

import android.Manifest
import android.app.Notification
import android.app.NotificationManager
import android.os.Bundle
import com.google.firebase.messaging.RemoteMessage
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class StreamMessagingServiceTest {
    private val app = RuntimeEnvironment.getApplication()
    private val manager = app.getSystemService(NotificationManager::class.java)!!
    private val posted = shadowOf(manager)
    /**
     * Built through Robolectric, so the service's onCreate has run before any message arrives.
     */
    private val service = Robolectric.buildService(StreamMessagingService::class.java).create().get()

    /** A push message as the library builds it from what the FCM server sent. */
    private fun message(title: String?) = RemoteMessage(Bundle().apply {
        putString("gcm.n.title", title)
        putString("gcm.n.body", "Table opens at 8")
        // message(null) leaves out the title and this entry together, and the second test expects
        // nothing to be posted for it.
        if (title != null) putString("gcm.n.e", "1")
    })

    @Test
    fun messageShowsANotificationThatOpensTheApp() {
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        service.onMessageReceived(message("Live now"))
        val notification = posted.allNotifications.single()
        assertEquals("Live now", shadowOf(notification).contentTitle)
        assertEquals("Table opens at 8", shadowOf(notification).contentText)
        assertEquals("stream_reminders", notification.channelId)
        assertEquals("Stream reminders", manager.getNotificationChannel("stream_reminders").name)
        // Tapping the notification opens MainActivity.
        assertEquals(MainActivity::class.java.name, shadowOf(notification.contentIntent).savedIntent.component!!.className)
        assertTrue(notification.flags and Notification.FLAG_AUTO_CANCEL != 0)
    }

    @Test
    fun onlyPermittedNotificationMessagesShowAndReplaceTheLast() {
        // Without the permission, nothing is posted.
        service.onMessageReceived(message("Live now"))
        assertTrue(posted.allNotifications.isEmpty())
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        service.onMessageReceived(message(null))
        assertTrue(posted.allNotifications.isEmpty())
        service.onMessageReceived(message("Live now"))
        service.onMessageReceived(message("Starting"))
        // A single notification with the newer title means each message replaces the last.
        assertEquals("Starting", shadowOf(posted.allNotifications.single()).contentTitle)
    }
}
