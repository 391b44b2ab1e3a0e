package com.evsatro.evsatro.ui

import android.app.Dialog
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import android.os.Looper
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import androidx.test.platform.app.InstrumentationRegistry
import com.backendstub.PhotoState
import com.evsatro.cloudikephotos.core.PhotoManager
import com.evsatro.evsatro.StartTestApp
import com.evsatro.evsatro.ui.photos.albums.AlbumsAdapter
import com.evsatro.evsatro.ui.photos.albums.AlbumsFragment
import com.evsatro.evsatro.ui.photos.albums.content.AlbumContentAdapter
import com.evsatro.evsatro.ui.photos.albums.content.AlbumContentFragment
import com.evsatro.evsatro.ui.photos.albums.create.CreateAlbumFragment
import com.evsatro.evsatro.ui.photos.albums.picker.PickerFragment
import com.evsatro.evsatro.ui.photos.albums.select.SelectAlbumFragment
import com.evsatro.evsatro.ui.photos.operations.PhotosBlockingOperationHandler
import com.evsatro.evsatro.ui.photos.timeline.TimelineFragment
import com.evsatro.evsatro.ui.photos.utils.TimelineDateFormatter
import com.evsatro.evsatro.ui.utils.Resource
import com.evsatro.evsatro.websocket.WebSocketManager
import com.vestel.cloud.R
import okhttp3.MediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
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
import org.robolectric.shadows.ShadowLog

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

    /** Waits for the operation behind the progress dialog to end. */
    fun awaitOperation() {
        shadowOf(Looper.getMainLooper()).idle()
        settle { PhotosBlockingOperationHandler.state.value?.peekContent() !is Resource.Success }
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
        // The stand-in's album events have the app read the albums again half a second after each
        // change; a read begun before the delete stores the deleted albums again (the delete's own
        // refresh joins it), so this test does without them (AlbumEventTest has them).
        WebSocketManager.uninitialize()
        settle { activity.find<AlbumsFragment>()?.names()?.size == 2 }
        val albums = activity.find<AlbumsFragment>()!!
        assertEquals(setOf("Trip", "Home"), albums.names().toSet())
        // An album's cell dates it by its photos.
        val tripCell = albums.list().findViewHolderForAdapterPosition(albums.names().indexOf("Trip"))!!.itemView
        assertEquals(TimelineDateFormatter.formatRange(JAN_2023, JAN_2023), tripCell.findViewById<TextView>(R.id.tv_album_dates).text.toString())

        // One album selected: its share action shares it and hands its link to the share sheet.
        albums.select("Trip")
        albums.click(R.id.ACT_TERTIARY)
        settle { trip.type == "shared" && shadowOf(activity).peekNextStartedActivity() != null }
        val shared = shadowOf(activity).nextStartedActivity.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals("${server.url()}/shared/h${trip.id}", shared.getStringExtra(Intent.EXTRA_TEXT))

        // The sheet of an album with a link (once the list shows it) removes the link.
        settle { !albums.isActionModeActive && (albums.list().adapter as AlbumsAdapter).snapshot().any { it?.description == "Trip" && !it.sharedLink.isNullOrEmpty() } }
        albums.select("Trip")
        albums.click(R.id.ACT_SECONDARY)
        clickInDialog(R.id.layout_first_action)
        settle { trip.type == "simple" }
        assertEquals("simple", trip.type)
        // The unshare's end leaves selecting, which would drop a selection made before it.
        awaitOperation()

        // Both selected, the sheet's delete asks first and then deletes them (once the unshared album is listed again).
        settle { !albums.isActionModeActive && albums.names().size == 2 && photos.albums.values.none { it.type == "shared" } }
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1))
        // A read of the albums still running (the start's) would store them again after the delete.
        PhotoManager.albums.syncAlbums().blockingAwait(30, java.util.concurrent.TimeUnit.SECONDS)
        albums.select("Trip")
        albums.select("Home")
        albums.click(R.id.ACT_SECONDARY)
        clickInDialog(R.id.layout_second_action)
        clickInDialog(android.R.id.button1)
        settle { albums.names().isEmpty() }
        assertEquals(emptyList<String>(), albums.names())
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

/** The album "Trip" (January's photo; March's is not in it) open from the Albums page. */
abstract class AlbumContentEnv : AlbumsEnv() {
    lateinit var january: PhotoState.Photo
    lateinit var march: PhotoState.Photo
    lateinit var trip: PhotoState.Album
    lateinit var activity: NavActivity
    lateinit var album: AlbumContentFragment

    @Before
    fun openTrip() {
        january = photos.addPhoto(account, JAN_2023, false, 100, null)
        march = photos.addPhoto(account, MAR_2023, false, 200, null)
        trip = photos.addAlbum(account, "Trip", january.id)
        // As on a device tapped by hand, where no view takes the focus by itself (it would put
        // the album's title, the first focusable view, into renaming).
        InstrumentationRegistry.getInstrumentation().setInTouchMode(true)
        activity = openAlbumsPage()
        settle { activity.find<AlbumsFragment>()?.names() == listOf("Trip") }
        val albums = activity.find<AlbumsFragment>()!!
        albums.list().findViewHolderForAdapterPosition(0)!!.itemView.findViewById<View>(R.id.layout_clickable).performClick()
        // The screen reloads the album as it opens (and again after each change).
        settle { ShadowLog.getLogs().any { it.msg.startsWith("Finished reading album") } }
        album = activity.find<AlbumContentFragment>()!!
        settle { rows() == listOf(january.id) }
    }

    fun rows() = (album.requireView().findViewById<RecyclerView>(R.id.recycler_view).adapter as AlbumContentAdapter)
        .snapshot().map { it!!.backendId }
}

@RunWith(RobolectricTestRunner::class)
@Config(application = StartTestApp::class, instrumentedPackages = ["com.evsatro.evsatro.albumcontent"])
class AlbumContentTest : AlbumContentEnv() {
    @Test
    fun theOpenAlbumIsRenamedGetsPickedPhotosAndLosesSelectedOnes() {
        album.requireView().findViewById<EditText>(R.id.album_title).apply { setText("Ski trip") }
            .onEditorAction(EditorInfo.IME_ACTION_DONE)
        awaitOperation()
        assertEquals("Ski trip", trip.name)

        // The toolbar's add opens the picker; what is picked there goes into the album.
        assert(activity.findViewById<View>(R.id.ab_action_add).performClick())
        settle { activity.find<PickerFragment>()?.getAdapter()?.itemCount == 4 }
        activity.find<PickerFragment>()!!.pick(march.id)
        assert(activity.findViewById<View>(R.id.toolbar_confirm).performClick())
        settle { album.isResumed && rows().size == 2 }
        assertEquals(setOf(january.id, march.id), trip.photoIds.toSet())

        val rv = album.requireView().findViewById<RecyclerView>(R.id.recycler_view)
        rv.findViewHolderForAdapterPosition(rows().indexOf(january.id))!!.itemView.performLongClick()
        album.click(R.id.action_remove_from_album)
        settle { rows() == listOf(march.id) }
        assertEquals(listOf(march.id), trip.photoIds)
    }
}

@RunWith(RobolectricTestRunner::class)
@Config(application = StartTestApp::class, instrumentedPackages = ["com.evsatro.evsatro.albumshare"])
class AlbumShareTest : AlbumContentEnv() {
    @Test
    fun theOpenAlbumIsSharedUnsharedAndDeleted() {
        assert(activity.findViewById<View>(R.id.ab_action_share).performClick())
        settle { trip.type == "shared" && shadowOf(activity).peekNextStartedActivity() != null }
        val shared = shadowOf(activity).nextStartedActivity.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals("${server.url()}/shared/h${trip.id}", shared.getStringExtra(Intent.EXTRA_TEXT))

        // Its sheet removes the link, then deletes the album after asking.
        assert(activity.findViewById<View>(R.id.ab_action_more).performClick())
        clickInDialog(R.id.layout_first_action)
        settle { trip.type == "simple" }
        assertEquals("simple", trip.type)
        awaitOperation()
        assert(activity.findViewById<View>(R.id.ab_action_more).performClick())
        clickInDialog(R.id.layout_second_action)
        clickInDialog(android.R.id.button1)
        settle { activity.find<AlbumsFragment>()?.isResumed == true }
        assertEquals(0, photos.albums.size)
        assertEquals(null, activity.find<AlbumContentFragment>())
    }
}

@RunWith(RobolectricTestRunner::class)
@Config(application = StartTestApp::class, instrumentedPackages = ["com.evsatro.evsatro.albumevent"])
class AlbumEventTest : AlbumContentEnv() {
    @Test
    fun photosAnotherDeviceAddsToTheOpenAlbumShowUp() {
        // Another device of the account adds a photo; the backend tells this one on the websocket.
        val other = server.state.openSession(account)
        OkHttpClient().newCall(Request.Builder()
            .url("${server.url()}/api/2/users/${account.id}/photos/albums/${trip.id}/operations/")
            .header("Mountbit-Auth", other)
            .post(RequestBody.create(MediaType.parse("application/json"), """{"action":"add_items","sources":["/${march.id}"]}"""))
            .build()).execute().close()
        settle { rows().size == 2 }
        assertEquals(setOf(january.id, march.id), rows().toSet())
    }
}

@RunWith(RobolectricTestRunner::class)
@Config(application = StartTestApp::class, instrumentedPackages = ["com.evsatro.evsatro.addtoalbum"])
class AddToAlbumTest : AlbumsEnv() {
    /** Selects the timeline's photo and taps the add-to-album row of its action sheet. */
    fun NavActivity.addToAlbum(photo: PhotoState.Photo): SelectAlbumFragment {
        settle { find<TimelineFragment>()?.isResumed == true && find<TimelineFragment>()!!.rows().contains(photo.id) }
        val timeline = find<TimelineFragment>()!!
        val rv = timeline.requireView().findViewById<RecyclerView>(R.id.timeline_recycler)
        rv.findViewHolderForAdapterPosition(timeline.rows().indexOf(photo.id))!!.itemView.performLongClick()
        timeline.click(R.id.photos_op_button)
        settle { supportFragmentManager.findFragmentByTag("PhotosActionSheet")?.view != null }
        supportFragmentManager.findFragmentByTag("PhotosActionSheet")!!.click(R.id.addToAlbumItem)
        settle { find<SelectAlbumFragment>()?.isResumed == true }
        return find<SelectAlbumFragment>()!!
    }

    @Test
    fun selectedPhotosGoIntoTheAlbumChosenForThemOrIntoANewOne() {
        val january = photos.addPhoto(account, JAN_2023, false, 100, null)
        val march = photos.addPhoto(account, MAR_2023, false, 200, null)
        val trip = photos.addAlbum(account, "Trip", january.id)
        val activity = openPhotosTab()

        val select = activity.addToAlbum(march)
        val list = select.requireView().findViewById<RecyclerView>(R.id.albumsList)
        settle { list.findViewHolderForAdapterPosition(0) != null }
        list.findViewHolderForAdapterPosition(0)!!.itemView.performClick()
        settle { activity.find<AlbumContentFragment>()?.isResumed == true }
        awaitOperation()
        assertEquals(setOf(january.id, march.id), trip.photoIds.toSet())

        // Back on the timeline, the album selection's first row makes a new album of the photo.
        activity.onBackPressedDispatcher.onBackPressed()
        activity.addToAlbum(january).click(R.id.createAlbumButton)
        settle { activity.find<CreateAlbumFragment>()?.isResumed == true }
        activity.find<CreateAlbumFragment>()!!.requireView().findViewById<EditText>(R.id.album_name_edit).setText("Winter")
        assert(activity.findViewById<View>(R.id.toolbar_confirm).performClick())
        settle { photos.albums.size == 2 && activity.find<AlbumContentFragment>()?.isResumed == true }
        assertEquals(listOf(january.id), photos.albums.values.single { it.name == "Winter" }.photoIds)
    }
}
