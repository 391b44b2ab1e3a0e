/*
 * Builds the foreground notification shown for a given upload status.
 */
package com.evsatro.cloudikephotos.core.upload.foreground

import android.app.Notification
import com.evsatro.cloudikephotos.core.upload.UploadStatus

interface NotificationAdapter {
    fun buildNotification(status: UploadStatus): Notification
}
