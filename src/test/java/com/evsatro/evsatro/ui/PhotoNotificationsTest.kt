/*
 * Three test classes, each in its own sandbox package, for photo work that runs outside the
 * screen. The first enables auto-upload and uploads two local photos; it captures the upload
 * service's foreground notification while it is shown and checks it once the service leaves the
 * foreground. The second starts the background scan job that PhotoManager schedules and runs
 * SystemForegroundService with the intent that job sends, then checks the scan notification. The
 * third holds an upload back on a 20% battery while the app is in the background and lets it
 * finish once the screen is in front again.
 */
package com.evsatro.evsatro.ui

import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import androidx.work.WorkManager
import androidx.work.impl.WorkManagerImpl
import androidx.work.impl.foreground.SystemForegroundService
import com.evsatro.evsatro.ui.photos.timeline.TimelineFragment
import com.evsatro.evsatro.ui.photos.utils.ScanForegroundNotification
import org.robolectric.Robolectric
import com.evsatro.cloudikephotos.core.PhotoManager
import com.evsatro.cloudikephotos.core.upload.UploadStatus
import com.evsatro.evsatro.StartTestApp
import com.evsatro.evsatro.ui.photos.utils.PhotosHelper
import com.evsatro.evsatro.ui.photos.utils.UploadForegroundNotification
import com.evsatro.evsatro.work.PreferencesStore
import com.vestel.cloud.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** The photo uploads and the background scan run in the foreground with their notifications; the battery rule of uploads. */
@RunWith(RobolectricTestRunner::class)
@Config(application = StartTestApp::class, instrumentedPackages = ["com.evsatro.evsatro.photonotifications"])
class PhotoNotificationsTest : PhotosTabEnv() {
    @Test
    fun theUploadRunsInTheForegroundWithItsNotificationAndLeavesItWhenDone() {
        // Auto-upload is on before the tab opens, so the local photos added next are uploaded
        // without further steps.
        PreferencesStore.isAutoUpload = true
        openPhotosTab()
        localPhotos(false, false)
        val app = RuntimeEnvironment.getApplication() as StartTestApp
        val service = shadowOf(app.uploadService)
        val posted = shadowOf(app.getSystemService(NotificationManager::class.java))
        // Seen while the uploads run (the service drops it when they end).
        var shown: Notification? = null
        // The notification is captured the first time it is seen, because the service drops it
        // when the uploads end; the wait holds until it has been seen and both photos are on the
        // server.
        settle { shown = shown ?: service.lastForegroundNotification; shown != null && photos.photos.size == 2 }
        assertEquals(2, photos.photos.size)
        settle { service.isForegroundStopped }
        // Once the service has left the foreground, no notification remains posted.
        assertEquals(0, posted.size())
        assertEquals(UploadForegroundNotification.CHANNEL_ID, shown!!.channelId)
        // The notification's content intent must be immutable.
        assertTrue(shadowOf(shown!!.contentIntent).isImmutable)
        assertEquals(app.getString(R.string.l_photos_autoUploadTitleNotification), shown!!.extras.getCharSequence(Notification.EXTRA_TITLE).toString())
        // The text may show 1 or 2, depending on which upload was running when it was captured.
        assertTrue(shown!!.extras.getCharSequence(Notification.EXTRA_TEXT).toString() in (1..2).map { app.getString(R.string.l_photos_autoUploadProgressNotification, it) })
    }
}

@RunWith(RobolectricTestRunner::class)
@Config(application = StartTestApp::class, instrumentedPackages = ["com.evsatro.evsatro.photoscannotification"])
class PhotoScanNotificationTest : PhotosTabEnv() {
    /** The background scan that PhotoManager schedules runs in the foreground with the scan notification. */
    @Test
    fun theScheduledBackgroundScanRunsInTheForegroundWithItsNotification() {
        val app = RuntimeEnvironment.getApplication()
        val activity = openPhotosTab()
        settle { activity.find<TimelineFragment>()?.isResumed == true }
        // The scan is unique work under this name, and there must be exactly one of it.
        val scan = WorkManager.getInstance(app).getWorkInfosForUniqueWork("com.evsatro.photos.BkgScanWork").get().single()
        // As the job scheduler does once the gallery changes.
        WorkManagerImpl.getInstance()!!.startWork(scan.id.toString())
        var start: Intent? = null
        // Started services are drained in turn until the one with ACTION_START_FOREGROUND, which
        // WorkManager sends to run the work in the foreground.
        settle { start = start ?: generateSequence { shadowOf(app).nextStartedService }.firstOrNull { it.action == "ACTION_START_FOREGROUND" }; start != null }
        // Running the foreground service with that intent makes it post the scan notification.
        val service = Robolectric.buildService(SystemForegroundService::class.java, start).create().startCommand(0, 1).get()
        val shown = shadowOf(service).lastForegroundNotification
        assertEquals(ScanForegroundNotification.CHANNEL_ID, shown.channelId)
        assertTrue(shadowOf(shown.contentIntent).isImmutable)
        assertEquals(app.getString(R.string.l_photos_autoUploadScanNotification), shown.extras.getCharSequence(Notification.EXTRA_TEXT).toString())
        // The same notification is posted under id 13243 in the notification manager.
        assertEquals(shown, shadowOf(app.getSystemService(NotificationManager::class.java)).getNotification(13243))
    }
}

@RunWith(RobolectricTestRunner::class)
@Config(application = StartTestApp::class, instrumentedPackages = ["com.evsatro.evsatro.photouploadpower"])
class PhotoUploadPowerTest : PhotosTabEnv() {
    /** At 20% battery the upload waits while the app is in the background and goes on once it is back in front. */
    @Test
    fun onALowBatteryTheUploadWaitsInTheBackgroundAndGoesOnInTheForeground() {
        // The activity is built directly so the test can move it between the background and the
        // foreground.
        val screen = Robolectric.buildActivity(NavActivity::class.java).setup()
        settle { screen.get().find<TimelineFragment>()?.isResumed == true }
        localPhotos(false)
        // The battery is set to 20% before the app goes to the background.
        battery(20)
        // The screen is stopped before auto-upload is turned on, so the upload starts while the
        // app is in the background.
        screen.pause().stop()
        PreferencesStore.isAutoUpload = true
        // The preference change takes effect only when the upload config is applied.
        PhotosHelper.applyUploadConfig()
        // Low battery must be the only reason the upload is held, and no photo reaches the server.
        settle { PhotoManager.uploadManager.uploadStatus?.reasons == listOf(UploadStatus.Reason.LOW_BATTERY) }
        assertEquals(listOf(UploadStatus.Reason.LOW_BATTERY), PhotoManager.uploadManager.uploadStatus!!.reasons)
        assertEquals(0, photos.photos.size)

        // Bringing the screen back to the front lets the held upload go on, and the photo arrives.
        screen.start().resume()
        settle { photos.photos.size == 1 }
        assertEquals(1, photos.photos.size)
    }
}
