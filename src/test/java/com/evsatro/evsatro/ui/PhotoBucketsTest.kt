package com.evsatro.evsatro.ui

import android.Manifest
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.evsatro.evsatro.StartTestApp
import com.evsatro.evsatro.ui.more.settings.bucket.BucketFragment
import com.evsatro.evsatro.ui.photos.timeline.TimelineFragment
import com.evsatro.evsatro.work.ConnectionManager
import com.evsatro.evsatro.work.PreferencesStore
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.vestel.cloud.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** Upload folders (BucketFragment) chosen from the Photos tab and from More → Settings; the timeline follows. */
@RunWith(RobolectricTestRunner::class)
@Config(application = StartTestApp::class, instrumentedPackages = ["com.evsatro.evsatro.photobuckets"])
class PhotoBucketsTest : PhotoWidgetEnv() {
    /** Opens the folders screen from the settings on screen and turns one folder's switch over. */
    private fun toggleFolder(name: String) {
        click(R.id.selectFoldersRow)
        fun row() = activity.find<BucketFragment>()?.view?.findViewById<RecyclerView>(R.id.bucketList)?.let { rv ->
            (0 until rv.childCount).map { rv.getChildAt(it) }.firstOrNull { it.findViewById<TextView>(R.id.bucketName).text == name }
        }
        settle { row() != null }
        assertTrue(row()!!.performClick())
        click(R.id.toolbar_back)
        click(R.id.toolbar_back)
    }

    private fun localRows() = timeline().rows().count { it == null }

    @Test
    fun aFolderTurnedOffInThePhotosTabLeavesTheTimelineAndTurnedOnInMoreSettingsComesBack() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE)
        PreferencesStore.isAutoUpload = false
        // The More tab shows the profile that the connection reads.
        ConnectionManager.initConnection(PreferencesStore.getAuthToken())
        openTimeline()
        localPhotos(false, false, buckets = listOf("Camera", "Screenshots"))
        settle { localRows() == 2 }
        assertEquals(2, localRows())

        // Photos tab: the widget opens the upload settings, and from there the folders.
        awaitWidget(R.string.l_notification_autoUploadDisabled)
        clickWidget()
        toggleFolder("Screenshots")
        settle { activity.find<TimelineFragment>()?.isResumed == true && localRows() == 1 }
        assertEquals(1, localRows())

        // More → Settings → the folders again.
        activity.findViewById<BottomNavigationView>(R.id.bottom_nav_view).selectedItemId = R.id.fragment_more
        click(R.id.settings_button)
        toggleFolder("Screenshots")
        activity.findViewById<BottomNavigationView>(R.id.bottom_nav_view).selectedItemId = R.id.fragment_photos
        settle { activity.find<TimelineFragment>()?.isResumed == true && localRows() == 2 }
        assertEquals(2, localRows())
    }
}
