/*
 * Adds two remote photos to the account, opens the Photos tab and works on the timeline by
 * selecting single photos with a long press. In turn it shares one photo through a shared-link
 * album, deletes the other from the action sheet after a confirmation, and opens album selection
 * from the sheet's add-to-album row. Each step waits on the server's photo state or the timeline's
 * adapter, because the results come back asynchronously.
 */
package com.evsatro.evsatro.ui

import android.content.DialogInterface
import android.content.Intent
import android.view.View
import androidx.appcompat.app.AlertDialog
import androidx.navigation.fragment.findNavController
import androidx.recyclerview.widget.RecyclerView
import com.evsatro.evsatro.StartTestApp
import com.evsatro.evsatro.ui.photos.timeline.TimelineActionSheet
import com.evsatro.evsatro.ui.photos.timeline.TimelineFragment
import com.vestel.cloud.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog

/** Photos selected on the timeline and acted on from the action panel and the action sheet. */
@RunWith(RobolectricTestRunner::class)
@Config(application = StartTestApp::class, instrumentedPackages = ["com.evsatro.evsatro.photoactions"])
class PhotoActionsTest : PhotosTabEnv() {
    @Test
    fun selectedPhotosGetALinkAreDeletedAndTheSheetsAddToAlbumRowOpensAlbumSelection() {
        // The two photos fall in different months, January and March 2023.
        val january = photos.addPhoto(account, JAN_2023, false, 100, null)
        val march = photos.addPhoto(account, MAR_2023, false, 200, null)
        val activity = openPhotosTab()
        // 4 items means one month header and one photo for each of the two months.
        settle { activity.find<TimelineFragment>()?.getAdapter()?.itemCount == 4 }
        val timeline = activity.find<TimelineFragment>()!!
        val rv = timeline.requireView().findViewById<RecyclerView>(R.id.timeline_recycler)
        // A long press starts action mode with that photo selected; select waits for the holder to
        // be bound before pressing and for action mode to start after.
        val select = { position: Int ->
            settle { rv.findViewHolderForAdapterPosition(position) != null }
            rv.findViewHolderForAdapterPosition(position)!!.itemView.performLongClick()
            settle { timeline.isActionModeActive }
        }

        // Position 1 is the March photo, because the newest month comes first after its header at
        // 0.
        select(1)
        timeline.requireView().findViewById<View>(R.id.bottom_actions_button).performClick()
        // The link is made as an album whose type contains "shared", holding the selected photo.
        settle { photos.albums.values.any { it.type.contains("shared") && it.photoIds.isNotEmpty() } }
        val link = photos.albums.values.single { it.type.contains("shared") }
        assertEquals(listOf(march.id), link.photoIds)
        // Once the link exists, a share chooser is started.
        settle { shadowOf(activity).nextStartedActivity?.let { it.action == Intent.ACTION_CHOOSER } == true }

        // Position 3 is the January photo, under its header at 2.
        select(3)
        timeline.requireView().findViewById<View>(R.id.photos_op_button).performClick()
        settle { activity.supportFragmentManager.findFragmentByTag("PhotosActionSheet")?.view != null }
        (activity.supportFragmentManager.findFragmentByTag("PhotosActionSheet") as TimelineActionSheet)
            .requireView().findViewById<View>(R.id.deleteItem).performClick()
        settle { ShadowDialog.getLatestDialog() is AlertDialog }
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // The photo is marked deleted on the server, and the timeline drops its month header and
        // row, going from 4 items to 2.
        settle { photos.photos[january.id]!!.deleted > 0 && timeline.getAdapter().itemCount == 2 }
        assertTrue(photos.photos[january.id]!!.deleted > 0)
        assertEquals(2, timeline.getAdapter().itemCount)

        // With January gone, position 1 is still the March photo.
        select(1)
        timeline.requireView().findViewById<View>(R.id.photos_op_button).performClick()
        settle { activity.supportFragmentManager.findFragmentByTag("PhotosActionSheet")?.view != null }
        (activity.supportFragmentManager.findFragmentByTag("PhotosActionSheet") as TimelineActionSheet)
            .requireView().findViewById<View>(R.id.addToAlbumItem).performClick()
        settle { timeline.findNavController().currentDestination?.id == R.id.fragment_select_album }
        assertEquals(R.id.fragment_select_album, timeline.findNavController().currentDestination?.id)
    }
}
