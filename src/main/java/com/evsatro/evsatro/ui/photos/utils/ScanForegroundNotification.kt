/*
 * Supplies the notification shown while a scan runs in the foreground. createChannel registers the
 * low-importance channel it uses, and every read of notification builds a new notification whose
 * tap opens MainActivity.
 */
package com.evsatro.evsatro.ui.photos.utils

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import androidx.core.app.NotificationCompat
import com.evsatro.evsatro.tool.getString
import com.evsatro.evsatro.ui.MainActivity
import com.evsatro.cloudikephotos.core.timeline.foreground.ScanNotificationProvider
import com.vestel.cloud.R

class ScanForegroundNotification(private val context: Context) : ScanNotificationProvider {

    /**
     * A new notification is built on each read. The channel named by CHANNEL_ID must exist first,
     * or Android 8 and later will not show it.
     */
    override val notification: Notification get() {
        val notificationIntent = Intent(context, MainActivity::class.java)
        // CLEAR_TOP brings an existing MainActivity forward by finishing the activities above it,
        // and EXCLUDE_FROM_RECENTS keeps the launched activity out of the recents list.
        notificationIntent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or
                        Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS
        // UPDATE_CURRENT reuses a matching pending intent but replaces its extras. IMMUTABLE is
        // required for apps targeting Android 12 and later.
        val pendingIntent = PendingIntent.getActivity(
            context, 13243, notificationIntent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )

        val builder = NotificationCompat.Builder(context, CHANNEL_ID)
            .setContentIntent(pendingIntent)
            .setCategory(NotificationCompat.CATEGORY_SERVICE)
            .setSmallIcon(R.drawable.ic_notification)
            .setContentText(getString(R.string.l_photos_autoUploadScanNotification))
            .setContentTitle(getString(R.string.l_photos_autoUploadTitleNotification))

        return builder.build()

    }

    override val notificationId = 13243

    companion object {
        /**
         * This is the same value as UploadForegroundNotification.CHANNEL_ID, so both notifications
         * post to one channel.
         */
        const val CHANNEL_ID = "foreground_upload_progress"

        @JvmStatic
        fun createChannel(context: Context) {
            val channel = NotificationChannel(
                CHANNEL_ID,
                context.getString(R.string.l_notifications_channelPhotos),
                NotificationManager.IMPORTANCE_LOW
            )
            val manager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            manager.createNotificationChannel(channel)
        }
    }
}
