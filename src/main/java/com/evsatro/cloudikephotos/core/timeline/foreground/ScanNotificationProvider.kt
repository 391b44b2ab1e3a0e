/*
 * Gives ScanWorker the id and notification it needs to run in the foreground.
 */
package com.evsatro.cloudikephotos.core.timeline.foreground

import android.app.Notification

interface ScanNotificationProvider {
    val notificationId: Int
    val notification: Notification
}
