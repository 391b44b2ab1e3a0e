/*
 * Builds the foreground notification for photo upload progress. Each UploadStatus becomes a
 * notification whose text shows the number of photos left and whose tap opens MainActivity.
 * createChannel registers the low-importance channel it posts to, and that channel must exist
 * before the first notification.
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
import com.evsatro.cloudikephotos.core.upload.UploadStatus
import com.evsatro.cloudikephotos.core.upload.foreground.NotificationAdapter
import com.vestel.cloud.R

class UploadForegroundNotification(private val context: Context) : NotificationAdapter {
    /**
     * Called once per status, and each call creates a new notification rather than updating a
     * stored builder.
     */
    override fun buildNotification(uploadStatus: UploadStatus): Notification {
        val notificationIntent = Intent(context, MainActivity::class.java)
        notificationIntent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or
                        Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS
        // This request code differs from the one in ScanForegroundNotification, so the system
        // treats the two pending intents as separate.
        val pendingIntent = PendingIntent.getActivity(
            context,
            13244,
            notificationIntent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )

        val notificationBuilder = NotificationCompat.Builder(context, CHANNEL_ID)
            .setContentIntent(pendingIntent)
            .setCategory(NotificationCompat.CATEGORY_SERVICE)
            .setSmallIcon(R.drawable.ic_notification)
            .setContentText(
                getString(
                    R.string.l_photos_autoUploadProgressNotification, uploadStatus.photosLeft
                )
            )
            .setContentTitle(getString(R.string.l_photos_autoUploadTitleNotification))

        return notificationBuilder.build()
    }

    companion object {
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
