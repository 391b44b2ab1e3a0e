/*
 * Selects timeline rows and taps rows of the action sheet to check three actions: downloading a
 * backend photo into a folder picked through the document-tree picker, copying it to a family
 * album, and uploading a device-only photo. The sheetRow lambda long-presses a row to start
 * selection mode, opens the sheet from the toolbar button and taps one of its rows. It remembers
 * the last sheet it used, so each call waits for a new sheet instance, not the one already shown.
 */
package com.evsatro.evsatro.ui

import android.app.Activity
import android.content.Intent
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.evsatro.cloudikephotos.FolderDocumentsProvider
import com.evsatro.evsatro.StartTestApp
import com.evsatro.evsatro.ui.photos.timeline.TimelineActionSheet
import com.evsatro.evsatro.ui.photos.timeline.TimelineFragment
import com.vestel.cloud.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.io.File

/** The action sheet's download, add-to-family and upload-now rows on photos selected on the timeline. */
@RunWith(RobolectricTestRunner::class)
@Config(application = StartTestApp::class, instrumentedPackages = ["com.evsatro.evsatro.photosheet"])
class PhotoSheetTest : PhotosTabEnv() {
    @Test
    fun aSelectedPhotoDownloadsToThePickedFolderGoesToTheFamilyAndALocalOneIsUploadedNow() {
        val family = photos.addFamily(account, "Ours", true)
        val march = photos.addPhoto(account, MAR_2023, false, 2000, null)
        val activity = openPhotosTab()
        // Two rows: the MAR_2023 header and its photo.
        settle { activity.find<TimelineFragment>()?.getAdapter()?.itemCount == 2 }
        val timeline = activity.find<TimelineFragment>()!!
        // Adds one device photo dated in the JAN_2023 month; only its bytes, the first of the
        // returned list, are kept.
        val (local) = localPhotos(false)
        settle { timeline.getAdapter().itemCount == 4 }
        assertEquals(march.id, timeline.rows()[1])
        // The device photo has no backend id yet, so its row reads as null.
        assertEquals(null, timeline.rows()[3])
        val rv = timeline.requireView().findViewById<RecyclerView>(R.id.timeline_recycler)
        var sheet: TimelineActionSheet? = null
        // position is the adapter row to long-press; row is the sheet view id that must be visible
        // before it is tapped, and the tap must report a click listener.
        val sheetRow = { position: Int, row: Int ->
            settle { rv.findViewHolderForAdapterPosition(position) != null }
            rv.findViewHolderForAdapterPosition(position)!!.itemView.performLongClick()
            settle { timeline.isActionModeActive }
            timeline.requireView().findViewById<View>(R.id.photos_op_button).performClick()
            fun shown() = (activity.supportFragmentManager.findFragmentByTag("PhotosActionSheet") as TimelineActionSheet?)
                ?.takeIf { it !== sheet && it.view?.findViewById<View>(row)?.visibility == View.VISIBLE }
            settle { shown() != null }
            sheet = shown()!!
            assertTrue(sheet!!.requireView().findViewById<View>(row).performClick())
        }

        sheetRow(1, R.id.headerItem)
        // The download row starts the system folder picker for a result.
        val pick = shadowOf(activity).nextStartedActivityForResult
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, pick.intent.action)
        val dir = File(RuntimeEnvironment.getApplication().cacheDir, "picked")
        // Answers the picker with a folder URI from FolderDocumentsProvider backed by dir, so the
        // download lands in a plain file named by the photo's backend id.
        shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK, Intent().setData(FolderDocumentsProvider.folder(dir)))
        // 2000 is the size given to addPhoto, so the wait ends once the whole file is written.
        settle { File(dir, march.id).length() == 2000L }
        assertTrue(march.data.contentEquals(File(dir, march.id).readBytes()))

        sheetRow(1, R.id.familyAlbumItem)
        // The copy shows up on the backend under the family's shared owner id.
        settle { photos.photos.values.any { it.ownerId == family.shared.id } }
        // Exactly one photo is owned by the family, and it has the same bytes as the original.
        assertEquals(listOf(march.data.toList()), photos.photos.values.filter { it.ownerId == family.shared.id }.map { it.data.toList() })

        // Auto-upload is off: the row forces the device photo up.
        sheetRow(3, R.id.moveItem)
        // The new backend photo is the only one of the account's photos besides march.
        settle { photos.photos.values.any { it.ownerId == account.id && it.id != march.id } }
        assertEquals(local.toList(), photos.photos.values.single { it.ownerId == account.id && it.id != march.id }.data.toList())
    }
}
