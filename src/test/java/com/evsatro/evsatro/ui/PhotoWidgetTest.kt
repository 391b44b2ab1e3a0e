/*
 * Holds a base, PhotoWidgetEnv, and four tests of the upload status widget on the Photos timeline,
 * each with its own Robolectric config. Each test sets preferences or network first, opens the
 * timeline, adds device photos or a battery broadcast, and waits for the widget's title with
 * awaitWidget. It then taps the widget and checks where it led: an activity started, a navigation
 * destination, a permission request or an upload on the backend.
 */
package com.evsatro.evsatro.ui

import android.Manifest
import android.app.AppOpsManager
import android.content.pm.PackageManager
import android.net.NetworkCapabilities
import android.os.Process
import android.view.View
import androidx.navigation.findNavController
import com.evsatro.cloudikephotos.core.PhotoManager
import com.evsatro.cloudikephotos.core.upload.UploadStatus
import com.evsatro.evsatro.StartTestApp
import com.evsatro.evsatro.subscriptions.SubscriptionsActivity
import com.evsatro.evsatro.ui.photos.timeline.TimelineFragment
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

/** The Photos tab's upload status widget: what it says in each state, and where its button goes. */
abstract class PhotoWidgetEnv : PhotosTabEnv() {
    /**
     * Set only by openTimeline; timeline, awaitWidget, clickWidget, click and destination all read
     * it, so openTimeline must run first in each test.
     */
    lateinit var activity: NavActivity

    /** The personal timeline, as the tab shows it now. */
    fun timeline() = activity.find<TimelineFragment>()!!

    fun openTimeline(): TimelineFragment {
        activity = openPhotosTab()
        // Waits until the last TimelineFragment found is resumed, so timeline and the widget
        // helpers read the page on screen.
        settle { activity.find<TimelineFragment>()?.isResumed == true }
        return timeline()
    }

    fun awaitWidget(text: Int?) {
        // null means the widget is expected hidden, as widget returns null while its layout is not
        // visible.
        val expected = text?.let { activity.getString(it) }
        settle { timeline().widget() == expected }
        // settle gives up silently after 30 seconds, so this assert is what fails when the
        // expected text never arrives.
        assertEquals(expected, timeline().widget())
    }

    fun clickWidget() = assertTrue(timeline().requireView().findViewById<View>(R.id.status_widget_card).performClick())

    /** Taps the view once it shows. */
    fun click(id: Int) {
        // isShown also needs every ancestor visible, so a view that is inflated but hidden is not
        // tapped.
        settle { activity.findViewById<View>(id)?.isShown == true }
        assertTrue(activity.findViewById<View>(id).performClick())
    }

    /**
     * The id of the nav host's current destination, or null when there is none.
     */
    fun destination() = activity.findNavController(R.id.nav_host_fragment).currentDestination?.id
}

@RunWith(RobolectricTestRunner::class)
@Config(application = StartTestApp::class, instrumentedPackages = ["com.evsatro.evsatro.photowidget"])
class PhotoWidgetTest : PhotoWidgetEnv() {
    /** Auto-upload off: the widget opens the upload settings; turned on there, the device photo goes up and the widget hides. */
    @Test
    fun autoUploadOffOpensTheSettingsWhereTurningItOnUploadsTheDevicePhotoAndTheWidgetHides() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE)
        PreferencesStore.isAutoUpload = false
        openTimeline()
        // Only the first file's bytes are kept; localPhotos also sends the battery level the
        // uploads wait for.
        val (photo) = localPhotos(false)
        // With auto-upload off, the device photo waits, and the widget says why.
        awaitWidget(R.string.l_notification_autoUploadDisabled)
        clickWidget()
        settle { activity.findViewById<View>(R.id.autoUploadRow) != null }
        assertTrue(activity.findViewById<View>(R.id.autoUploadRow).performClick())
        // The settings row switches the stored preference on directly.
        assertTrue(PreferencesStore.isAutoUpload)
        settle { photos.photos.size == 1 }
        // The one backend photo carries the device file's bytes.
        assertEquals(listOf(photo.toList()), photos.photos.values.map { it.data.toList() })

        assertTrue(activity.findViewById<View>(R.id.toolbar_back).performClick())
        settle { activity.find<TimelineFragment>()?.isResumed == true }
        awaitWidget(null)
        val uploaded = photos.photos.keys.single()
        settle { uploaded in timeline().rows() }
        // Only one photo row follows the month header: the uploaded photo takes the place of the
        // device-only row instead of showing beside it.
        assertEquals(listOf(uploaded), timeline().rows().drop(1))
    }
}

@RunWith(RobolectricTestRunner::class)
@Config(application = StartTestApp::class, instrumentedPackages = ["com.evsatro.evsatro.photowidgetwifi"])
class PhotoWidgetWifiTest : PhotoWidgetEnv() {
    /** Wi-Fi only, on a cellular network: the widget says so and opens the Wi-Fi settings; on Wi-Fi the photo goes up. */
    @Test
    fun onCellularWithWifiOnlyTheWidgetOpensTheWifiSettingsAndTheUploadWaitsForWifi() {
        PreferencesStore.isAutoUpload = true
        PreferencesStore.isAutoUploadWifi = true
        openTimeline()
        network(NetworkCapabilities.TRANSPORT_CELLULAR)
        localPhotos(false)
        awaitWidget(R.string.l_notification_noWifi)
        clickWidget()
        // The widget's tap starts the system Wi-Fi settings, matched by the intent's action
        // string.
        assertEquals("android.settings.WIFI_SETTINGS", shadowOf(activity).nextStartedActivity.action)
        assertEquals(0, photos.photos.size)

        // The capability change reaches the app's registered network callbacks, which lets the
        // held upload start.
        network(NetworkCapabilities.TRANSPORT_WIFI)
        settle { photos.photos.size == 1 }
        assertEquals(1, photos.photos.size)
        awaitWidget(null)
    }
}

@RunWith(RobolectricTestRunner::class)
@Config(application = StartTestApp::class, instrumentedPackages = ["com.evsatro.evsatro.photowidgetquota"])
class PhotoWidgetQuotaTest : PhotoWidgetEnv() {
    /** A device photo larger than the room left: the widget offers an upgrade, in the store's plans or in the More tab. */
    @Test
    fun aPhotoLargerThanTheRoomLeftShowsTheQuotaWidgetWhichOpensThePlansOrTheMoreTab() {
        // localPhotos writes 1000 bytes for its first file, twice the 500 of quota set here, so
        // the upload is held for low cloud storage.
        account.quota = 500
        PreferencesStore.isAutoUpload = true
        openTimeline()
        localPhotos(false)
        awaitWidget(R.string.l_notification_spaceError)
        // The reason is read from the upload manager's status as well as from the widget text.
        assertTrue(UploadStatus.Reason.LOW_CLOUD_STORAGE in PhotoManager.uploadManager.uploadStatus!!.reasons)
        assertEquals(0, photos.photos.size)

        // The billing flag chooses where the widget leads: the subscriptions activity, started for
        // a result, when true, and the More tab when false.
        PreferencesStore.isProfileBillingAvailable = true
        clickWidget()
        assertEquals(SubscriptionsActivity::class.java.name, shadowOf(activity).nextStartedActivityForResult.intent.component!!.className)
        PreferencesStore.isProfileBillingAvailable = false
        clickWidget()
        settle { destination() == R.id.fragment_more }
        assertEquals(R.id.fragment_more, destination())
    }
}

/** The app on a device that grants neither all-files access nor the storage permission. */
class NoStorageApp : StartTestApp() {
    override fun onCreate() {
        // The all-files access op is set to errored before super.onCreate, so the app starts
        // without it; no storage permission is granted either.
        shadowOf(getSystemService(AppOpsManager::class.java))
            .setMode(AppOpsManager.OPSTR_MANAGE_EXTERNAL_STORAGE, Process.myUid(), packageName, AppOpsManager.MODE_ERRORED)
        super.onCreate()
    }
}

@RunWith(RobolectricTestRunner::class)
@Config(application = NoStorageApp::class, instrumentedPackages = ["com.evsatro.evsatro.photowidgetperm"])
class PhotoWidgetPermissionTest : PhotoWidgetEnv() {
    /** No storage access: the widget asks for the permission; once granted, the gallery is scanned and the reason goes. */
    @Test
    fun withoutStorageAccessTheWidgetRequestsThePermissionAndAGrantStartsTheScan() {
        openTimeline()
        // localPhotos is not used here, as it would grant the permission, so the battery broadcast
        // it would send is sent directly.
        battery()
        awaitWidget(R.string.l_notification_storagePermNotGranted)
        clickWidget()
        val request = shadowOf(activity).lastRequestedPermission
        // The widget's tap asks for the read-storage permission alone.
        assertEquals(listOf(Manifest.permission.READ_EXTERNAL_STORAGE), request.requestedPermissions.toList())

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE)
        // The test grants the permission and hands the result to the activity itself, using the
        // recorded request's code and permissions.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(PackageManager.PERMISSION_GRANTED))
        val denied = activity.getString(R.string.l_notification_storagePermNotGranted)
        // Waiting only for the denied text to leave, as the widget may show another state or hide
        // next.
        settle { timeline().widget() != denied }
        assertTrue(UploadStatus.Reason.STORAGE_PERMISSION_NOT_GRANTED !in PhotoManager.uploadManager.uploadStatus!!.reasons)
        assertTrue(timeline().widget() != denied)
    }
}
