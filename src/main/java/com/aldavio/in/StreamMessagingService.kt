/*
 * Shows each incoming Firebase Cloud Messaging message that carries a notification payload as a
 * local notification. Tapping it opens `MainActivity`. Messages carrying only data, and devices on
 * Android 13 or later without the notification permission, produce nothing. Every notification
 * uses the same id, so a new message replaces the one before it.
 */
package com.aldavio.`in`

import android.Manifest
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage

class StreamMessagingService : FirebaseMessagingService() {
    override fun onMessageReceived(message: RemoteMessage) {
        val notificationPayload = message.notification ?: return
        val manager = getSystemService(NotificationManager::class.java)
        // From Android 13 posting needs the runtime permission, and the message is dropped without
        // it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED
        ) return

        // Display the notification payload locally.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Creating a channel that already exists has no effect, so doing it per message is
            // harmless.
            manager.createNotificationChannel(
                NotificationChannel(
                    CHANNEL_ID,
                    "Stream reminders",
                    NotificationManager.IMPORTANCE_DEFAULT,
                )
            )
        }
        // `CLEAR_TOP` reuses an existing `MainActivity` in the task; the immutable flag is
        // required for pending intents on newer Android versions.
        val openApp = PendingIntent.getActivity(
            this,
            0,
            Intent(this, MainActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )
        val notification = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            Notification.Builder(this, CHANNEL_ID)
        } else {
            @Suppress("DEPRECATION") Notification.Builder(this)
        }.setSmallIcon(android.R.drawable.ic_dialog_info)
            .setContentTitle(notificationPayload.title)
            .setContentText(notificationPayload.body)
            .setContentIntent(openApp)
            .setAutoCancel(true)
            .build()
        manager.notify(NOTIFICATION_ID, notification)
    }

    private companion object {
        const val CHANNEL_ID = "stream_reminders"
        /**
         * One fixed id, so only the most recent reminder is visible.
         */
        const val NOTIFICATION_ID = 81
    }
}
