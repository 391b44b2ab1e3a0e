/*
 * Checks that the cellular and video switches in the settings screen release uploads held back on
 * a cellular network. With Wi-Fi-only on and video off, a device photo and a device video stay
 * local. Turning on cellular uploading lets the photo go up, and turning on video then lets the
 * video go up too.
 */
package com.evsatro.evsatro.ui

import android.Manifest
import android.net.NetworkCapabilities
import com.evsatro.evsatro.StartTestApp
import com.evsatro.evsatro.work.ConnectionManager
import com.evsatro.evsatro.work.PreferencesStore
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.vestel.cloud.R
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** The auto-upload settings in More → Settings change what goes up: cellular, then video. */
@RunWith(RobolectricTestRunner::class)
@Config(application = StartTestApp::class, instrumentedPackages = ["com.evsatro.evsatro.photouploadsettings"])
class PhotoUploadSettingsTest : PhotoWidgetEnv() {
    /**
     * localPhotos writes 1000 + i bytes per file, so sizes tell the files apart: the photo has
     * 1000 bytes and the video 1001.
     */
    private fun uploaded() = photos.photos.values.map { it.data.size }.toSet()

    @Test
    fun onCellularTheCellularSwitchUploadsTheDevicePhotoAndTheVideoSwitchItsVideo() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE)
        PreferencesStore.isAutoUpload = true
        PreferencesStore.isAutoUploadWifi = true
        PreferencesStore.isAutoUploadVideo = false
        ConnectionManager.initConnection(PreferencesStore.getAuthToken())
        openTimeline()
        // Switches to a cellular network before the device files are added, so their uploads meet
        // the Wi-Fi-only rule.
        network(NetworkCapabilities.TRANSPORT_CELLULAR)
        val (photo, video) = localPhotos(false, true)
        // The widget's no-Wi-Fi message shows the hold before the empty backend is checked.
        awaitWidget(R.string.l_notification_noWifi)
        assertEquals(0, photos.photos.size)

        activity.findViewById<BottomNavigationView>(R.id.bottom_nav_view).selectedItemId = R.id.fragment_more
        click(R.id.settings_button)
        click(R.id.cellularUploadRow)
        // Only the photo goes up, as video uploading is still off.
        settle { photos.photos.size == 1 }
        assertEquals(setOf(photo.size), uploaded())

        click(R.id.videoUploadRow)
        settle { photos.photos.size == 2 }
        // The video row lets the 1001-byte video follow.
        assertEquals(setOf(photo.size, video.size), uploaded())
    }
}
