/*
 * Runs a bound service that enters the foreground when its binder asks, and holds a Wi-Fi lock and
 * a partial wake lock for as long as it stays there. Starting and stopping both lock on the same
 * AtomicBoolean and check it first. Repeated calls therefore do nothing, and the locks are taken
 * and released once per foreground span. Notification updates reuse the foreground notification
 * id, so they replace the shown notification.
 */
package com.evsatro.cloudikephotos.core.upload.foreground

import android.app.Notification
import android.app.Service
import android.content.Context
import android.content.Intent
import android.net.wifi.WifiManager
import android.net.wifi.WifiManager.WifiLock
import android.os.Binder
import android.os.IBinder
import android.os.PowerManager
import android.os.PowerManager.WakeLock
import androidx.core.app.NotificationManagerCompat
import com.evsatro.logging.Logger
import java.util.concurrent.atomic.AtomicBoolean

internal class ForeService: Service() {

    companion object {
        /**
         * startForeground and notify both use this id, so an update replaces the foreground
         * notification instead of adding a second one.
         */
        const val FOREGROUND_SERVICE_NOTIFICATION_ID: Int = 237247
    }

    private val binder = ForeBinder()

    override fun onBind(intent: Intent): IBinder {
        return binder
    }

    inner class ForeBinder : Binder() {
        /**
         * Does nothing when the service is already in the foreground, so callers may call it on
         * every status change without stacking locks.
         */
        fun startForegroundNotification(notification: Notification) {
            synchronized(isForegroundFlag) {
                if (!isForegroundFlag.get()) {
                    startForeground(FOREGROUND_SERVICE_NOTIFICATION_ID, notification)
                    isForegroundFlag.set(true)
                    acquireWakeLocks()
                    Logger.getDefaultLogger().info("PhForeUploadSvc", "Started foreground")
                }
            }
        }

        fun stopForegroundNotification() {
            synchronized(isForegroundFlag) {
                if (isForegroundFlag.get()) {
                    // Passing true also removes the foreground notification.
                    stopForeground(true)
                    isForegroundFlag.set(false)
                    releaseWakeLocks()
                    Logger.getDefaultLogger().info("PhForeUploadSvc", "Stopped foreground")
                }
            }
        }

        fun isForeground(): Boolean {
            return isForegroundFlag.get()
        }

        /**
         * Posts under the same id without checking the flag. An error from the notification
         * manager is logged and swallowed, so a failed update never reaches the caller.
         */
        fun updateNotification(notification: Notification) {
            try {
                with(NotificationManagerCompat.from(applicationContext)) {
                    notify(FOREGROUND_SERVICE_NOTIFICATION_ID, notification)
                    Logger.getDefaultLogger().debug("PhForeUploadSvc", "Notification updated")
                }
            } catch (e: Exception) {
                Logger.getDefaultLogger().error("PhForeUploadSvc", "Error updating notification", e)
            }
        }
    }

    /**
     * Serves as the monitor for start and stop, and so also guards the lock fields that those two
     * paths set and release.
     */
    private val isForegroundFlag = AtomicBoolean(false)

    private var wifiLock: WifiLock? = null
    private var wakeLock: WakeLock? = null


    private fun acquireWakeLocks() {
        // Start only calls this after seeing the flag false, so this throws only if the flag and
        // the held locks have drifted out of step.
        if (wifiLock?.isHeld == true || wakeLock?.isHeld == true) {
            throw IllegalStateException("Wakelocks already acquired for Nimbora:ForegroundPhotoUploadService")
        }
        wifiLock = (applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager).run {
            createWifiLock(WifiManager.WIFI_MODE_FULL_HIGH_PERF, "Nimbora:ForegroundPhotoUploadService")
        }.apply {
            // The lock is not reference counted, so the single release in releaseWakeLocks frees
            // it however many acquire calls came before.
            setReferenceCounted(false)
            acquire()
        }
        wakeLock = (applicationContext.getSystemService(Context.POWER_SERVICE) as PowerManager).run {
            newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "Nimbora:ForegroundPhotoUploadService")
        }.apply {
            setReferenceCounted(false)
            acquire()
        }
        Logger.getDefaultLogger().info("PhForeUploadSvc", "Wakelocks acquired for Nimbora:ForegroundPhotoUploadService")
    }

    private fun releaseWakeLocks() {
        // Both fields keep their objects after release; the next acquire overwrites them with new
        // locks.
        wifiLock?.release()
        wakeLock?.release()
        Logger.getDefaultLogger().info("PhForeUploadSvc", "Wakelocks released for Nimbora:ForegroundPhotoUploadService")
    }
}
