package com.evsatro.evsatro.ui

import android.app.Dialog
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import android.os.Looper
import android.view.View
import android.widget.EditText
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import com.evsatro.evsatro.StartTestApp
import com.evsatro.evsatro.ui.photos.albums.AlbumsAdapter
import com.evsatro.evsatro.ui.photos.albums.AlbumsFragment
import com.evsatro.evsatro.ui.photos.albums.content.AlbumContentFragment
import com.evsatro.evsatro.ui.photos.albums.create.CreateAlbumFragment
import com.evsatro.evsatro.ui.photos.albums.picker.PickerFragment
import com.vestel.cloud.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog

/**
 * The albums jobs as NavActivity's Photos tab runs them (the Albums page of the photos home, the
 * album screens of the photos graph), against the stand-in's albums; a sandbox for each class.
 */
abstract class AlbumsEnv : PhotosTabEnv() {
    @Before
    fun shareTarget() {
        // An app that takes shared text, so the share sheets have somewhere to go.
        shadowOf(RuntimeEnvironment.getApplication().packageManager).addResolveInfoForIntent(
            Intent(Intent.ACTION_SEND).setType("text/plain"),
            ResolveInfo().apply { activityInfo = ActivityInfo().apply { packageName = "com.example.chat"; name = "Share" } })
    }

    fun Fragment.click(id: Int) = assert(requireView().findViewById<View>(id).performClick())

    /** Taps the row of a dialog or sheet, or a dialog's button. */
    fun clickInDialog(id: Int) {
        shadowOf(Looper.getMainLooper()).idle()
        val dialog: Dialog = ShadowDialog.getLatestDialog()
        assert(dialog.findViewById<View>(id).performClick())
        shadowOf(Looper.getMainLooper()).idle()
    }

    fun openAlbumsPage(): NavActivity = openPhotosTab().apply { findViewById<View>(R.id.toolbar_btn_right).performClick() }
    fun AlbumsFragment.list() = requireView().findViewById<RecyclerView>(R.id.RV)
    fun AlbumsFragment.names() = (list().adapter as AlbumsAdapter).snapshot().map { it!!.description }

    /** Long-presses the album's cell, which starts selecting (or toggles it while selecting). */
    fun AlbumsFragment.select(name: String) {
        val rv = list()
        val index = names().indexOf(name)
        rv.findViewHolderForAdapterPosition(index)!!.itemView.findViewById<View>(R.id.layout_clickable).let {
            if (isActionModeActive) it.performClick() else it.performLongClick()
        }
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** Taps the photos' cells in the picker's grid (multiple choice there, so each tap selects). */
    fun PickerFragment.pick(vararg ids: String) {
        val rv = requireView().findViewById<RecyclerView>(R.id.timeline_recycler)
        val items = getAdapter().snapshot()
        for (id in ids) rv.findViewHolderForAdapterPosition(items.indexOfFirst { it?.backendId == id })!!.itemView.performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

}

@RunWith(RobolectricTestRunner::class)
@Config(application = StartTestApp::class, instrumentedPackages = ["com.evsatro.evsatro.albumslist"])
class AlbumsListTest : AlbumsEnv() {
    @Test
    fun theAlbumsPageListsAlbumsAndSelectedOnesAreSharedUnsharedAndDeleted() {
        val photo = photos.addPhoto(account, JAN_2023, false, 100, null)
        val trip = photos.addAlbum(account, "Trip", photo.id)
        photos.addAlbum(account, "Home")
        val activity = openAlbumsPage()
        settle { activity.find<AlbumsFragment>()?.names()?.size == 2 }
        val albums = activity.find<AlbumsFragment>()!!
        assertEquals(setOf("Trip", "Home"), albums.names().toSet())

        // One album selected: its share action shares it and hands its link to the share sheet.
        albums.select("Trip")
        albums.click(R.id.ACT_TERTIARY)
        settle { trip.type == "shared" && shadowOf(activity).peekNextStartedActivity() != null }
        val shared = shadowOf(activity).nextStartedActivity.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals("${server.url()}/shared/h${trip.id}", shared.getStringExtra(Intent.EXTRA_TEXT))

        // The sheet of an album with a link removes the link.
        settle { albums.names().isNotEmpty() && !albums.isActionModeActive }
        albums.select("Trip")
        albums.click(R.id.ACT_SECONDARY)
        clickInDialog(R.id.layout_first_action)
        settle { trip.type == "simple" }
        assertEquals("simple", trip.type)

        // Both selected, the sheet's delete asks first and then deletes them.
        settle { !albums.isActionModeActive }
        albums.select("Trip")
        albums.select("Home")
        albums.click(R.id.ACT_SECONDARY)
        clickInDialog(R.id.layout_second_action)
        clickInDialog(android.R.id.button1)
        settle { albums.names().isEmpty() }
        assertFalse(photos.albums.containsKey(trip.id))
        assertEquals(0, photos.albums.size)
    }
}

@RunWith(RobolectricTestRunner::class)
@Config(application = StartTestApp::class, instrumentedPackages = ["com.evsatro.evsatro.createalbum"])
class CreateAlbumTest : AlbumsEnv() {
    @Test
    fun aNewAlbumGetsThePhotosPickedForItAndOpens() {
        val january = photos.addPhoto(account, JAN_2023, false, 100, null)
        val march = photos.addPhoto(account, JAN_2023 + 60 * DAY, false, 200, null)
        val activity = openAlbumsPage()
        settle { activity.find<AlbumsFragment>() != null }
        activity.find<AlbumsFragment>()!!.click(R.id.FAB)
        settle { activity.find<CreateAlbumFragment>()?.isResumed == true }
        activity.find<CreateAlbumFragment>()!!.click(R.id.add_photos_button)
        settle { activity.find<PickerFragment>()?.getAdapter()?.itemCount == 4 }
        activity.find<PickerFragment>()!!.pick(january.id, march.id)
        assert(activity.findViewById<View>(R.id.toolbar_confirm).performClick())

        settle { activity.find<CreateAlbumFragment>()?.isResumed == true }
        val create = activity.find<CreateAlbumFragment>()!!
        create.requireView().findViewById<EditText>(R.id.album_name_edit).setText("Winter")
        assert(activity.findViewById<View>(R.id.toolbar_confirm).performClick())
        settle { activity.find<AlbumContentFragment>()?.isResumed == true }
        val album = photos.albums.values.single()
        assertEquals("Winter", album.name)
        assertEquals(setOf(january.id, march.id), album.photoIds.toSet())
        val open = activity.find<AlbumContentFragment>()!!
        assertEquals("Winter", open.requireView().findViewById<EditText>(R.id.album_title).text.toString())
    }
}

