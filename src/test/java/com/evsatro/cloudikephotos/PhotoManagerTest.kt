/*
 * Exercises PhotoManager end to end against a BackendServer running in the same process, with
 * PhotoState used to seed and inspect the server's photos, albums and families. setUp puts a
 * validated Wi-Fi network in place, initializes WorkManager, answers the foreground-service bind,
 * then initializes PhotoManager and prepares it with a session for a fresh account. tearDown logs
 * out, stops the server and clears the static state of PhotoManager, WorkManager and Logger
 * through reflection, so the next test can initialize them again. Tests drive the library's Rx and
 * paging APIs: page() collects a paging flow until its item count settles, until() polls for up to
 * 40 seconds, status() waits for a matching upload status, and local() puts camera files into a
 * TestMediaStore and scans both the device and the server. Two tests hold a lock while toggling
 * auto-upload and check that the upload workers end without an uncaught exception.
 */
package com.evsatro.cloudikephotos

import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.NetworkCapabilities.NET_CAPABILITY_INTERNET
import android.net.NetworkCapabilities.NET_CAPABILITY_NOT_ROAMING
import android.net.NetworkCapabilities.NET_CAPABILITY_VALIDATED
import androidx.paging.AsyncPagingDataDiffer
import androidx.paging.PagingData
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.ListUpdateCallback
import androidx.work.Configuration
import androidx.work.WorkManager
import com.backendstub.BackendServer
import com.backendstub.BackendState
import com.backendstub.PhotoState
import com.backendstub.UploadRoutes
import android.Manifest
import android.content.ComponentName
import android.content.Intent
import android.os.BatteryManager
import android.os.Environment
import android.os.Looper
import com.evsatro.cloudikecommon.exceptions.QuotaExceededException
import com.evsatro.cloudikecommon.exceptions.UnauthorizedException
import com.evsatro.cloudikephotos.core.upload.UploadStatus
import com.evsatro.cloudikephotos.core.upload.foreground.ForeService
import com.evsatro.cloudikephotos.remote.dto.UserDto
import com.evsatro.cloudikephotos.util.NetworkStateMonitor
import com.evsatro.cloudikephotos.core.PhotoManager
import com.evsatro.cloudikephotos.core.data.dto.AlbumItem.AlbumType
import com.evsatro.cloudikephotos.core.data.dto.PhotoItem
import com.evsatro.cloudikephotos.core.search.SuggestionQueryConfig
import com.evsatro.cloudikephotos.core.timeline.TimelineFilter
import io.reactivex.Observable
import io.reactivex.Single
import io.reactivex.schedulers.Schedulers
import com.evsatro.logging.Logger
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeoutOrNull
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowEnvironment
import org.robolectric.shadows.ShadowNetworkCapabilities
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class PhotoManagerTest {

    /**
     * Set again in each setUp: a new server, an account on it, and PhotoState for seeding and
     * inspecting its data.
     */
    private lateinit var server: BackendServer
    private lateinit var account: BackendState.Account
    private lateinit var photos: PhotoState

    @Before
    fun setUp() {
        val app = RuntimeEnvironment.getApplication()
        Logger.init(app, null)
        ShadowEnvironment.addExternalDir("sdcard")
        // Robolectric's default network is roaming cellular, which the photos client refuses.
        network(NetworkCapabilities.TRANSPORT_WIFI)
        // WorkManager can be initialized only once per process, which is why tearDown clears its
        // static instances.
        WorkManager.initialize(app, Configuration.Builder().build())
        // The upload manager binds its foreground service, which Robolectric hands back only when told.
        shadowOf(app).setComponentNameAndServiceForBindService(ComponentName(app, ForeService::class.java),
            Robolectric.buildService(ForeService::class.java).create().get().onBind(Intent()))
        // As App.initComponents starts it, and PhotosHelper prepares it once signed in.
        PhotoManager.initialize(app, PhotoManager.CompetitionMode.STANDALONE, "com.evsatro.NO_COMPETITOR_APP", true)
        server = BackendServer().apply { start() }
        account = server.state.account("photos@example.com")
        photos = PhotoState.of(server)
        // The base URL ends in a slash, and the token is a session opened for this account.
        PhotoManager.prepare(server.url() + "/", server.state.openSession(account), account.id.toString(), "test")
    }

    /** PhotoManager, WorkManager and Logger keep their first setup for the JVM; undo them. */
    @After
    fun tearDown() {
        // A logout still running after 10 seconds is not waited for further; the result is
        // ignored.
        PhotoManager.logout().blockingAwait(10, TimeUnit.SECONDS)
        server.shutdown()
        // Without this reset, the next test's PhotoManager.initialize would find the manager
        // already set up.
        PhotoManager::class.java.getDeclaredField("isInitialized").apply { isAccessible = true }.set(null, false)
        // Clears both static WorkManagerImpl instances, so the next WorkManager.initialize does
        // not fail on an existing one.
        for (name in listOf("sDefaultInstance", "sDelegatedInstance")) {
            Class.forName("androidx.work.impl.WorkManagerImpl").getDeclaredField(name).apply { isAccessible = true }.set(null, null)
        }
        // initialized goes back to false and the other fields to null, as in the other test
        // classes.
        for (name in listOf("initialized", "loggers", "appContext")) {
            Logger::class.java.getDeclaredField(name).apply { isAccessible = true }.set(null, if (name == "initialized") false else null)
        }
    }

    @Test
    fun backendScansFillTheTimelineByMonthNewestFirst() {
        val january = photos.addPhoto(account, JAN_2023, false, 100, "Izmir, Turkey")
        val march = photos.addPhoto(account, MAR_2023, false, 200, "Manisa, Turkey")
        val video = photos.addPhoto(account, MAR_2023 + DAY, true, 300, null)
        // blockingAwait with a timeout returns false if the scan has not completed, so assertTrue
        // turns a hang into a failure.
        assertTrue(PhotoManager.timeline.scanBackend(true).blockingAwait(10, TimeUnit.SECONDS))
        // Newest first: the video a day after the March photo, then the March photo, then the
        // January one.
        assertEquals(listOf(video.id, march.id, january.id), timeline().map { it.backendId })
        val months = PhotoManager.timeline.monthlySections.blockingFirst().flatMap { it.monthSections }
        // One section a month (January: one photo, March: two), as the month query groups them.
        assertEquals(listOf(1, 2), months.map { it.photoCount })

        // Another client adds one photo and moves one to the trash: the incremental scan follows.
        val april = photos.addPhoto(account, MAR_2023 + 30 * DAY, false, 400, null)
        // Trashed on the server only, so the local copy disappears only through the incremental
        // scan below.
        photos.trash(march.id)
        assertTrue(PhotoManager.timeline.scanBackend(false).blockingAwait(10, TimeUnit.SECONDS))
        // The April photo comes first, and the trashed March photo is gone.
        assertEquals(listOf(april.id, video.id, january.id), timeline().map { it.backendId })
    }

    @Test
    fun summaryCountsAndSizesComeFromTheBackend() {
        photos.addPhoto(account, JAN_2023, false, 100, null)
        photos.addPhoto(account, MAR_2023, false, 200, null)
        photos.addPhoto(account, MAR_2023, true, 300, null)
        // The fourth item is trashed straight away. It drops out of the counts (2 photos, 1
        // video), yet the storage size of 1000 equals all four sizes together.
        photos.trash(photos.addPhoto(account, MAR_2023, false, 400, null).id)
        assertTrue(PhotoManager.timeline.refreshSummary().blockingAwait(10, TimeUnit.SECONDS))
        // The database is still empty, so only the stand-in's answer has these counts.
        val summary = PhotoManager.timeline.summary.filter { it.photoCount > 0 }.timeout(5, TimeUnit.SECONDS).blockingFirst()
        assertEquals(listOf(2, 1), listOf(summary.photoCount, summary.videoCount))
        PhotoManager.userManager.refreshUser()
        // 10 shl 30 bytes is 10 GiB.
        assertEquals(listOf(10L shl 30, 1000L), PhotoManager.userManager.getUserItem().run { listOf(quotaSize, storageSize) })
    }

    @Test
    fun searchSuggestsPlacesAlbumsAndDatesAndFiltersNarrowTheTimeline() {
        val marmaris = photos.addPhoto(account, JAN_2023, false, 100, "Marmaris, Turkey")
        val walk = photos.addPhoto(account, MAR_2023, false, 200, null)
        val video = photos.addPhoto(account, MAR_2023 + DAY, true, 300, null)
        photos.addAlbum(account, "Mart walks", walk.id)
        assertTrue(PhotoManager.timeline.scanBackend(true).blockingAwait(10, TimeUnit.SECONDS))

        // "mar" matches the Marmaris address, the "Mart walks" album and the calendar month; the
        // other two photos have no address.
        val found = PhotoManager.search.search(Observable.just("mar"), SuggestionQueryConfig("en", 1, 0))
            .timeout(10, TimeUnit.SECONDS).blockingFirst()
        assertEquals(listOf("Marmaris, Turkey"), found.addressSuggestions.map { it.subtitle })
        assertEquals(listOf("Mart walks"), found.albumSuggestions.map { it.subtitle })
        assertEquals(listOf("March 2023"), found.calendarSuggestion.map { it.subtitle })
        assertTrue(PhotoManager.search.searchBySuggestion(found.addressSuggestions[0]).blockingAwait(10, TimeUnit.SECONDS))
        // The address suggestion narrows the search flow to the one photo taken there.
        assertEquals(listOf(marmaris.id), page(PhotoManager.search.createPagingPhotosFlow()).map { it.backendId })
        assertTrue(PhotoManager.search.searchBySuggestion(found.calendarSuggestion[0]).blockingAwait(10, TimeUnit.SECONDS))
        // The calendar suggestion keeps the two March items, newest first.
        assertEquals(listOf(video.id, walk.id), page(PhotoManager.search.createPagingPhotosFlow()).map { it.backendId })

        val timeline = PhotoManager.timeline
        // All three items came from the server, so the video filter keeps one item, the uploaded
        // filter keeps all three and the not-uploaded filter keeps none.
        timeline.setFilter(TimelineFilter(TimelineFilter.ByUploadStatus.NOT_SET, TimelineFilter.ByMediaType.VIDEOS))
        assertEquals(listOf(video.id), page(timeline.createFilteredPagingFlow()).map { it.backendId })
        timeline.setFilter(TimelineFilter(TimelineFilter.ByUploadStatus.UPLOADED, TimelineFilter.ByMediaType.NOT_SET))
        assertEquals(3, page(timeline.createFilteredPagingFlow()).size)
        timeline.setFilter(TimelineFilter(TimelineFilter.ByUploadStatus.NOT_UPLOADED, TimelineFilter.ByMediaType.NOT_SET))
        assertEquals(listOf<PhotoItem>(), page(timeline.createFilteredPagingFlow()))
    }

    @Test
    fun logoutClearsTheDatabases() {
        photos.addPhoto(account, JAN_2023, false, 100, null)
        assertTrue(PhotoManager.timeline.scanBackend(true).blockingAwait(10, TimeUnit.SECONDS))
        assertTrue(PhotoManager.logout().blockingAwait(10, TimeUnit.SECONDS))
        for (family in listOf(false, true)) {
            // Counted on the io scheduler, since the database refuses access from the main thread;
            // both values of family are checked.
            val count = Single.fromCallable { PhotoManager.getDatabase(family).photoMasterDao().countPhotos() }
            assertEquals(0, count.subscribeOn(Schedulers.io()).blockingGet())
        }
        assertEquals(false, PhotoManager.isPrepared)
    }

    @Test
    fun anExpiredSessionFailsTheScanAtOnceAsUnauthorized() {
        // Closes the session PhotoManager holds, so the server rejects its next call.
        server.state.closeSession(PhotoManager.token)
        // blockingGet returns the error the scan ended with, or null if it completed.
        val error = PhotoManager.timeline.scanBackend(true).blockingGet(5, TimeUnit.SECONDS)
        assertTrue(error.toString(), error is UnauthorizedException)
    }

    @Test
    fun albumsAreCreatedRenamedSharedFilledEmptiedAndDeleted() {
        val first = photos.addPhoto(account, JAN_2023, false, 100, null)
        val second = photos.addPhoto(account, MAR_2023, false, 200, null)
        assertTrue(PhotoManager.timeline.scanBackend(true).blockingAwait(10, TimeUnit.SECONDS))
        // Newest first, so two is the March item and one is the January item.
        val (two, one) = timeline()
        val store = PhotoManager.albums.getAlbumsStore()
        val album = store.createAlbum("Trip", AlbumType.SIMPLE, false, listOf(one)).single.blockingGet()
        assertEquals(listOf(first.id), photos.albums[album.id]!!.photoIds)
        assertEquals(listOf(first.id), page(PhotoManager.albums.createPagingAlbumContentFlow(album.id)).map { it.backendId })

        // Switching to SHARED with sharing on gives a link that ends in the album's hash.
        val shared = store.editAlbum(album.id, "Summer", AlbumType.SHARED, true).single.blockingGet()
        assertEquals(listOf("Summer", "Summer"), listOf(shared.description, photos.albums[album.id]!!.name))
        assertTrue(shared.sharedLink!!.endsWith(shared.sharedHash!!))
        // Back to SIMPLE with sharing off, the link is cleared.
        val unshared = store.editAlbum(album.id, "Summer", AlbumType.SIMPLE, false).single.blockingGet()
        assertEquals(listOf(AlbumType.SIMPLE, null), listOf(unshared.type, unshared.sharedLink))

        store.addPhotosToAlbum(album.id, listOf(two)).single.blockingGet()
        assertEquals(listOf(first.id, second.id), photos.albums[album.id]!!.photoIds)
        store.removePhotosFromAlbum(album.id, listOf(one)).single.blockingGet()
        assertEquals(listOf(second.id), photos.albums[album.id]!!.photoIds)
        // The paging flow reads local data, so the album content is reloaded before it shows the
        // removal.
        PhotoManager.albums.loadAlbumContent(album.id, true).blockingGet()
        assertEquals(listOf(second.id), page(PhotoManager.albums.createPagingAlbumContentFlow(album.id)).map { it.backendId })
        // Synced so the album list shows the new name.
        assertTrue(PhotoManager.albums.syncAlbums().blockingAwait(10, TimeUnit.SECONDS))
        assertEquals(listOf("Summer"), page(PhotoManager.albums.createPagingAlbumsFlow()).map { it.description })

        assertTrue(store.deleteAlbums(listOf(album.id)).completable.blockingAwait(10, TimeUnit.SECONDS))
        assertEquals(null, photos.albums[album.id])
        assertEquals(listOf<String?>(), page(PhotoManager.albums.createPagingAlbumsFlow()).map { it.description })
    }

    @Test
    fun deletedPhotosGoToTheTrashAndComeBack() {
        val kept = photos.addPhoto(account, JAN_2023, false, 100, null)
        val gone = photos.addPhoto(account, MAR_2023, false, 200, null)
        assertTrue(PhotoManager.timeline.scanBackend(true).blockingAwait(10, TimeUnit.SECONDS))
        val operations = PhotoManager.timeline.timelineOperations
        // The newest item, which is the March photo held in gone.
        val deleted = timeline().take(1)
        assertTrue(operations.deletePhotos(deleted).blockingAwait(10, TimeUnit.SECONDS))
        // Trashing sets a nonzero deleted time on the server; restoring sets it back to 0.
        assertTrue(photos.photos[gone.id]!!.deleted > 0)
        assertEquals(listOf(kept.id), timeline().map { it.backendId })
        assertTrue(operations.restorePhotos(deleted).blockingAwait(10, TimeUnit.SECONDS))
        assertEquals(0L, photos.photos[gone.id]!!.deleted)
        assertEquals(listOf(gone.id, kept.id), timeline().map { it.backendId })
    }

    @Test
    fun aFamilyIsCreatedGetsPhotosAndLosesAMember() {
        photos.addPhoto(account, JAN_2023, false, 100, null)
        assertTrue(PhotoManager.timeline.scanBackend(true).blockingAwait(10, TimeUnit.SECONDS))
        val family = PhotoManager.familyManager
        assertTrue(family.familyStore.createFamily("Home", true).blockingAwait(10, TimeUnit.SECONDS))
        // The family just created on the server for this account; a second account joins it there.
        val created = photos.familyOf(account.id)!!
        val kid = server.state.account("kid@example.com")
        photos.join(created, kid)
        assertTrue(family.syncFamily().blockingAwait(10, TimeUnit.SECONDS))
        // The synced family points at the server's shared user.
        assertEquals(created.shared.id, family.observeFamily().blockingFirst().value!!.sharedUserId)
        val members = family.observeFamilyMembers().filter { it.size == 2 }.timeout(10, TimeUnit.SECONDS).blockingFirst()
        // The family's timeline is read once first: the add's own read must follow its copy, not race it.
        PhotoManager.familyTimeline.scanBackend(false).onErrorComplete().blockingAwait(10, TimeUnit.SECONDS)

        // Adds the personal timeline to the family one; the server makes copies owned by the
        // family's shared user.
        assertTrue(PhotoManager.familyTimeline.timelineOperations.addToTimeline(timeline()).blockingAwait(10, TimeUnit.SECONDS))
        val copies = photos.photos.values.filter { it.ownerId == created.shared.id }
        // One photo was seeded, so one copy is expected in the family timeline.
        assertEquals(copies.map { it.id }, page(PhotoManager.familyTimeline.createPagingFlow()).map { it.backendId })

        assertTrue(family.familyStore.removeMembers(members.filter { it.userId == kid.id }).blockingAwait(10, TimeUnit.SECONDS))
        // The server's member map keeps only this account.
        assertEquals(listOf(account.id), created.members.values.toList())
        assertTrue(family.syncFamily().blockingAwait(10, TimeUnit.SECONDS))
        assertEquals(listOf(account.id), family.observeFamilyMembers().blockingFirst().map { it.userId })
    }

    @Test
    fun selectedPhotosDownloadIntoAFolderWithTheServersBytes() {
        val big = photos.addPhoto(account, JAN_2023, false, 120_000, null)
        val small = photos.addPhoto(account, MAR_2023, true, 300, null)
        assertTrue(PhotoManager.timeline.scanBackend(true).blockingAwait(10, TimeUnit.SECONDS))
        val dir = java.io.File(RuntimeEnvironment.getApplication().cacheDir, "picked")
        // Each emitted status carries a running count; the last one must show both files done.
        val statuses = PhotoManager.timeline.timelineOperations.downloadPhotos(timeline(), FolderDocumentsProvider.folder(dir))
            .toList().blockingGet()
        assertEquals(2, statuses.last().downloadedCount)
        // Files are named by backend id in the picked folder and must hold the server's bytes.
        for (p in listOf(big, small)) assertTrue(p.data.contentEquals(java.io.File(dir, p.id).readBytes()))
    }

    @Test
    fun websocketEventsUpdateTheQuotaAndTheFamily() {
        // Events arrive on the socket's thread.
        val events = { json: String -> io.reactivex.Completable.fromAction { PhotoManager.wsEventHandler.handleEvent(org.json.JSONObject(json)) }
            .subscribeOn(Schedulers.io()).blockingAwait() }
        // Set first, so the test sees the storage_info event clear it.
        PhotoManager.uploadController.lowCloudStorage.onNext(true)
        events("{group:'fs',type:'storage_info',quota_size:'2000',home_storage_size:'500'}")
        // The event's quota and storage sizes replace the user's values.
        assertEquals(listOf(2000L, 500L), PhotoManager.userManager.getUserItem().run { listOf(quotaSize, storageSize) })
        assertEquals(false, PhotoManager.uploadController.lowCloudStorage.blockingFirst())

        // Another account's family, which this one joins: the event reads it in; deletion clears it.
        photos.join(photos.addFamily(server.state.account("mom@example.com"), "Ours", true), account)
        events("{group:'family',type:'family_user_joined'}")
        val family = PhotoManager.familyManager
        // The join event makes the manager read the family with both members.
        family.observeFamilyMembers().filter { it.size == 2 }.timeout(10, TimeUnit.SECONDS).blockingFirst()
        events("{group:'family',type:'family_deleted'}")
        assertEquals(null, family.observeFamily().filter { it.value == null }.timeout(10, TimeUnit.SECONDS).blockingFirst().value)
    }

    @Test
    fun deviceMediaShowsInTheTimelineByBucketAndADisabledBucketHidesIt() {
        val media = TestMediaStore.install()
        val photo = media.put(CAMERA, "a.jpg", JAN_2023, 1000)
        val video = media.put(CAMERA, "b.mp4", MAR_2023, 2000)
        // Outside DCIM/Camera, but the assertion below expects Trip enabled from the start, while
        // Screenshots is not.
        val trip = media.put("DCIM/Trip", "c.jpg", MAR_2023 + DAY, 3000)
        media.put("Pictures/Screenshots", "d.jpg", MAR_2023 + 2 * DAY, 4000)
        scanDevice()
        // Camera folders count from the start; others wait until the user enables them.
        val buckets = PhotoManager.timeline.getBuckets().blockingFirst()
        assertEquals(listOf("Camera" to true, "Screenshots" to false, "Trip" to true), buckets.map { it.name to it.isEnabled }.sortedBy { it.first })
        val items = timeline()
        // The Screenshots file is missing because its bucket is off; the rest come newest first.
        assertEquals(listOf(trip, video, photo).map { it.path }, items.map { it.localPath })
        assertEquals(listOf(PhotoItem.MediaType.PHOTO, PhotoItem.MediaType.VIDEO, PhotoItem.MediaType.PHOTO), items.map { it.mediaType })
        // Nothing is uploaded yet, so no item has a backend id.
        assertEquals(listOf(null, null, null), items.map { it.backendId })

        // Turning Trip off hides c.jpg from the timeline.
        assertTrue(PhotoManager.timeline.setBucketEnabled(buckets.first { it.name == "Trip" }.id, false).blockingAwait(10, TimeUnit.SECONDS))
        assertEquals(listOf(video, photo).map { it.path }, timeline().map { it.localPath })
    }

    @Test
    fun localPhotosUploadAsTheConfigAllowsAndTheStatusFollows() {
        val (photo, video) = local(false, true)
        val manager = PhotoManager.uploadManager
        network(NetworkCapabilities.TRANSPORT_CELLULAR)
        // On cellular with 3G uploads off, the status gives NO_CONNECTION_WIFI as the only reason.
        manager.config = manager.config.copy(autoUploadEnabled = true, threeGUploadEnabled = false)
        status { it.reasons == listOf(UploadStatus.Reason.NO_CONNECTION_WIFI) }
        manager.config = manager.config.copy(threeGUploadEnabled = true)
        // Video upload is off: only the photo goes, and only photos count as left.
        assertEquals(UploadStatus(UploadStatus.Status.UPLOADING, listOf(), 2, 1), status { it.reasons.isEmpty() })
        // Only the photo reaches the server while video upload is off.
        until { photos.photos.size == 1 }
        assertEquals(listOf(false), photos.photos.values.map { it.video })
        manager.config = manager.config.copy(videoUploadEnabled = true)
        until { photos.photos.size == 2 }
        // Status is rebuilt on the controller's triggers, such as a rescan (as the app's sync runs): none left.
        // The uploaders share the database's 700 ms throttle, so the rescan may wait its turn.
        assertTrue(PhotoManager.timeline.scanBackend(false).blockingAwait(40, TimeUnit.SECONDS))
        status { it.photosLeft == 0 }
        // Sorted by the video flag, the photo comes first, matching the order local returns.
        assertEquals(listOf(photo, video).map { it.toList() }, photos.photos.values.sortedBy { it.video }.map { it.data.toList() })
    }

    @Test
    fun selectedLocalItemsAreForcedUpThroughTheProxyWithAutoUploadOff() {
        // Uploads are routed through the server's proxy path.
        UploadRoutes.of(server).proxy = true
        val files = local(false, true)
        assertTrue(PhotoManager.uploadManager.forceUpload(timeline()).blockingAwait(20, TimeUnit.SECONDS))
        assertEquals(files.map { it.toList() }, photos.photos.values.sortedBy { it.video }.map { it.data.toList() })
        // Every timeline item now carries the id of one server photo.
        assertEquals(photos.photos.keys, timeline().map { it.backendId }.toSet())
    }

    @Test
    fun aQuotaExceededAnswerStopsTheForcedUpload() {
        local(false)
        // The profile stored by an earlier session shows room; since then the account's storage filled up.
        PhotoManager.getPrefs(false).userInfo = UserDto(quotaSize = 10L shl 30)
        // The 1000-byte photo made by local(false) does not fit into 500 bytes.
        account.quota = 500
        val error = PhotoManager.uploadManager.forceUpload(timeline()).blockingGet(20, TimeUnit.SECONDS)
        assertTrue(error.toString(), error is QuotaExceededException)
        // The refused upload brings the account's quota of 500 into the user item.
        assertEquals(500L, PhotoManager.userManager.getUserItem().quotaSize)
        // The photo stays pending with no backend id, and the server holds nothing.
        assertEquals(listOf(PhotoItem.UploadStatus.PENDING to null), timeline().map { it.uploadStatus to it.backendId })
        assertEquals(0, photos.photos.size)
    }

    @Test
    fun turningAutoUploadOffWhileItsWorkersWaitForTheDatabaseEndsThemQuietly() {
        local(false)
        // Held, the database keeps the workers waiting in their throttled read of the queue.
        turnAutoUploadOffWhileHolding(PhotoManager.getDatabase(false)) { workers -> workers.any { it.state == Thread.State.BLOCKED } }
    }

    @Test
    fun turningAutoUploadOffWhileAPhotoUploadsLeavesItInterruptedAndEndsTheWorkerQuietly() {
        local(false)
        // Held, the stand-in keeps the upload's last call (the operation that makes the photo) unanswered.
        val db = PhotoManager.getDatabase(false)
        // Set by the helper thread, so the test can check the second stopUploader call really ran.
        var interruptedAgain = false
        // Before the stand-in answers, the database is held until the worker waits for it in
        // markInterrupted; a second stopUploader (as each status push brings) interrupts it there.
        val again = {
            val held = java.util.concurrent.CountDownLatch(1)
            kotlin.concurrent.thread {
                synchronized(db) {
                    held.countDown()
                    until { blockedIn("markInterrupted") }
                    PhotoManager.uploadManager.stopUploader()
                    interruptedAgain = true
                    db.runThrottled {}
                }
            }
            held.await()
        }
        // Holding the upload routes keeps the server's make call blocked, which counts as busy.
        turnAutoUploadOffWhileHolding(UploadRoutes.of(server), again) { blockedIn("make") }
        assertTrue(interruptedAgain)
        val id = timeline().single().id
        // Read on the io scheduler; the upload is recorded as INTERRUPTED.
        assertEquals("INTERRUPTED", Single.fromCallable { db.uploadDao().getMasterById(id)!!.uploadStatus }.subscribeOn(Schedulers.io()).blockingGet())
    }

    /**
     * Turns auto-upload on while holding the lock (off the main thread, as the database asks) and off
     * once the workers are busy, then waits for this run's workers to end, none by an exception.
     */
    private fun turnAutoUploadOffWhileHolding(lock: Any, beforeRelease: () -> Unit = {}, busy: (workers: List<Thread>) -> Boolean) {
        // matches needs the whole name, so only threads named PhUploadWrap-, digits and a trailing
        // dash count.
        fun uploaders() = Thread.getAllStackTraces().keys.filter { it.name.matches(Regex("PhUploadWrap-\\d+-")) }
        // workers left waiting by earlier tests (other sandboxes of this run) are not this one's
        val earlier = uploaders().toSet()
        val workers = { uploaders() - earlier }
        val died = java.util.concurrent.CopyOnWriteArrayList<Throwable>()
        val handler = Thread.getDefaultUncaughtExceptionHandler()
        // Records uncaught exceptions from this run's workers only; the previous handler is
        // restored in finally.
        Thread.setDefaultUncaughtExceptionHandler { t, e -> if (t.name.startsWith("PhUploadWrap") && t !in earlier) died += e }
        val manager = PhotoManager.uploadManager
        try {
            // The lock is taken on an io thread and held until beforeRelease returns.
            Single.fromCallable {
                synchronized(lock) {
                    manager.config = manager.config.copy(autoUploadEnabled = true)
                    // Auto-upload is turned off only once the workers are stuck on the held lock.
                    until { busy(workers()) }
                    manager.config = manager.config.copy(autoUploadEnabled = false)
                    // Each worker must be interrupted before the lock is released.
                    until { workers().all { it.isInterrupted } }
                    // the throttle's clock restarts, so each worker's next database call begins with its sleep
                    PhotoManager.getDatabase(false).runThrottled {}
                    beforeRelease()
                }
            }.subscribeOn(Schedulers.io()).blockingGet()
            // After the release, every worker must finish within until's 40 seconds.
            until { workers().isEmpty() }
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(handler)
        }
        assertEquals(listOf<Throwable>(), died)
    }

    /**
     * Local photos in the device's camera folder, read in by the local scan; then what the upload
     * controller waits for: battery, permission, backend.
     */
    private fun local(vararg videos: Boolean): List<ByteArray> {
        val app = RuntimeEnvironment.getApplication()
        val media = TestMediaStore.install()
        // Files are named by index, such as 0.jpg and 1.mp4, taken i ms after JAN_2023, with 1000
        // + i bytes each.
        val files = videos.mapIndexed { i, video -> media.put(CAMERA, "$i." + if (video) "mp4" else "jpg", JAN_2023 + i, 1000 + i) }
        // A sticky broadcast with level 80 on a scale of 100, that is 80 percent battery.
        app.sendStickyBroadcast(Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, 80).putExtra(BatteryManager.EXTRA_SCALE, 100))
        // Runs the main looper, so receivers see the battery broadcast before the scans.
        shadowOf(Looper.getMainLooper()).idle()
        scanDevice()
        assertTrue(PhotoManager.timeline.scanBackend(true).blockingAwait(10, TimeUnit.SECONDS))
        // The local files' bytes, for comparison with what the server receives.
        return files.map { it.readBytes() }
    }

    /** A file of random bytes in a folder of the device's storage, put into its media store. */
    private fun TestMediaStore.put(folder: String, name: String, takenAt: Long, size: Int): java.io.File {
        val file = java.io.File(Environment.getExternalStorageDirectory(), "$folder/$name").apply { parentFile!!.mkdirs() }
        // Random is seeded with takenAt, so the same arguments always give the same bytes.
        file.writeBytes(ByteArray(size).also { java.util.Random(takenAt).nextBytes(it) })
        // Only names ending in mp4 are stored as video.
        put(file, if (name.endsWith("mp4")) "video/mp4" else "image/jpeg", takenAt)
        return file
    }

    /** The local scan, as the app starts it once the user has let it read the device's media. */
    private fun scanDevice() {
        // Granted first, since the scan needs the permission check below to pass.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE)
        assertTrue(PhotoManager.timeline.hasLocalMediaPermission())
        assertTrue(PhotoManager.timeline.scanLocalGallery().blockingAwait(20, TimeUnit.SECONDS))
    }

    /** The device's network (validated, not roaming) as the photos library's monitor registers it anew. */
    private fun network(transport: Int) {
        val connectivity = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager::class.java)
        // Replaces the active network's capabilities with the given transport, validated and not
        // roaming.
        shadowOf(connectivity).setNetworkCapabilities(connectivity.activeNetwork, ShadowNetworkCapabilities.newInstance().also {
            shadowOf(it).addTransportType(transport)
            for (c in listOf(NET_CAPABILITY_INTERNET, NET_CAPABILITY_VALIDATED, NET_CAPABILITY_NOT_ROAMING)) shadowOf(it).addCapability(c)
        })
        // Clearing initialized lets start() register the monitor again, so it reads the new
        // capabilities.
        NetworkStateMonitor::class.java.getDeclaredField("initialized").apply { isAccessible = true }.set(null, false)
        NetworkStateMonitor.start(RuntimeEnvironment.getApplication())
    }

    /**
     * The first status that matches within 40 seconds; otherwise timeout raises an error.
     */
    private fun status(match: (UploadStatus) -> Boolean): UploadStatus =
        PhotoManager.uploadManager.statusObservable.filter(match).timeout(40, TimeUnit.SECONDS).blockingFirst()

    /**
     * True while any thread is BLOCKED with the named method anywhere in its stack.
     */
    private fun blockedIn(method: String) =
        Thread.getAllStackTraces().any { (t, trace) -> t.state == Thread.State.BLOCKED && trace.any { it.methodName == method } }

    /**
     * Polls every 100 ms and fails the assertion after 40 seconds.
     */
    private fun until(done: () -> Boolean) {
        val end = System.currentTimeMillis() + 40_000
        while (!done()) { assertTrue(System.currentTimeMillis() < end); Thread.sleep(100) }
    }

    private fun timeline() = page(PhotoManager.timeline.createPagingFlow())

    /** The items a list shows once the flow's first page has settled. */
    private fun <T : Any> page(flow: Flow<PagingData<T>>): List<T> = runBlocking(Dispatchers.IO) {
        val differ = AsyncPagingDataDiffer(object : DiffUtil.ItemCallback<T>() {
            // Items are compared by equality; only the final snapshot is used, so the update
            // callbacks do nothing.
            override fun areItemsTheSame(oldItem: T, newItem: T) = oldItem == newItem
            override fun areContentsTheSame(oldItem: T, newItem: T) = oldItem == newItem
        }, object : ListUpdateCallback {
            override fun onInserted(position: Int, count: Int) {}
            override fun onRemoved(position: Int, count: Int) {}
            override fun onMoved(fromPosition: Int, toPosition: Int) {}
            override fun onChanged(position: Int, count: Int, payload: Any?) {}
        }, Dispatchers.Unconfined, Dispatchers.Unconfined)
        val job = launch { flow.collectLatest { differ.submitData(it) } }
        // If 15 seconds pass without the count settling, whatever the snapshot holds by then is
        // returned.
        withTimeoutOrNull(15000) {
            differ.onPagesUpdatedFlow.first()
            var last = -1
            var stable = 0
            // Settled means the item count stayed the same for 10 checks 100 ms apart, about one
            // second.
            while (stable < 10) {
                delay(100)
                stable = if (differ.itemCount == last) stable + 1 else 0
                last = differ.itemCount
            }
        }
        // Cancels the collection, so runBlocking can return.
        job.cancel()
        differ.snapshot().items
    }

    companion object {
        /**
         * 86,400,000 ms.
         */
        const val DAY = 24 * 3600 * 1000L
        /**
         * Capture times in epoch milliseconds, passed to addPhoto and to the media store.
         */
        const val JAN_2023 = 1673000000000L
        const val MAR_2023 = 1678000000000L
        /**
         * A path relative to the external storage directory.
         */
        const val CAMERA = "DCIM/Camera"
    }
}
