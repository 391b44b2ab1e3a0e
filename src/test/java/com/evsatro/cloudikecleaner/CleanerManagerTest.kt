/*
 * Runs the cleaner manager under Robolectric against a local BackendServer and an emptied
 * shared-storage folder. Each test writes files there, runs a cleaner's analyze or clean inside
 * the manager's own scope, and checks the CleanerState that results. The last test builds the
 * backend photo check the way its module does and asks it about photos held by the server. prepare
 * starts the server and prepares the manager before each test, and stop shuts the server down
 * after each one.
 */
package com.evsatro.cloudikecleaner

import android.app.AppOpsManager
import android.os.Environment
import android.os.Process
import com.backendstub.BackendServer
import com.backendstub.PhotoState
import com.evsatro.cloudikecleaner.core.CleanerManager
import com.evsatro.cloudikecleaner.core.CleanerManagerHolder
import com.evsatro.cloudikecleaner.core.cleaner.CleanerState
import com.evsatro.cloudikecleaner.core.cleaner.CleanerType
import com.evsatro.cloudikecleaner.core.data.items.CleanerItem
import com.evsatro.cloudikecleaner.di.module.InspectorModule
import com.evsatro.cloudikecleaner.di.module.NetworkModule
import com.evsatro.cloudikecleaner.utils.concurrent.LoggerImpl
import com.evsatro.cloudikecommon.exceptions.PermissionsNotGrantedException
import com.evsatro.logging.Logger
import java.io.File
import java.util.concurrent.Executors
import kotlinx.coroutines.async
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.asCoroutineDispatcher
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowEnvironment

@RunWith(RobolectricTestRunner::class)
class CleanerManagerTest {
    /**
     * JUnit makes a new instance for each test, so each test gets its own server, account and
     * session token.
     */
    private val app = RuntimeEnvironment.getApplication()
    private val server = BackendServer()
    private val account = server.state.account("cleaner@example.com")
    private val token = server.state.openSession(account)
    private lateinit var manager: CleanerManager

    @Before
    fun prepare() {
        // Logger is initialised before the manager is created.
        Logger.init(app, null)
        // The device's shared storage, which the cleaners walk and the storage-access check reads.
        val sdcard = ShadowEnvironment.addExternalDir("sdcard").apply { deleteRecursively(); mkdirs() }.toPath()
        // Both directories point at the one folder that was just emptied, so files left by an
        // earlier run cannot show up in the results.
        ShadowEnvironment.setExternalStorageDirectory(sdcard)
        ShadowEnvironment.setExternalStoragePublicDirectory(sdcard)
        // The server must be running before prepareToWork, which is handed its URL.
        server.start()
        // As App and CleanerHelper.prepareCleaner join it.
        manager = CleanerManagerHolder.ensureCleanerManager(app)
        runBlocking {
            // runBlocking makes the setup wait until the manager is prepared.
            manager.prepareToWork(token, server.url(), account.id.toString(), "test-agent")
        }
    }

    @After
    fun stop() = server.shutdown()

    /**
     * Writes size zero bytes, creating the parent folders first, so the file's length equals size.
     */
    private fun file(path: String, size: Int) =
        File(Environment.getExternalStorageDirectory(), path).apply { parentFile!!.mkdirs(); writeBytes(ByteArray(size)) }

    /**
     * Runs block inside the manager's scope and waits for it; an exception from block comes back
     * out of await, which the storage-access test catches.
     */
    private fun <T> inScope(block: suspend () -> T): T = runBlocking { manager.scope.async { block() }.await() }

    private fun analyzed(type: CleanerType): List<CleanerItem> {
        val cleaner = manager.getCleaner(type)
        inScope { cleaner.analyze(true) }
        // A finished analysis leaves an Analyzed state; any other state makes the cast fail the
        // test.
        val state = cleaner.state.value as CleanerState.Analyzed<*>
        assertEquals(null, state.error)
        // Sorted by path, so the results compare in a fixed order.
        return state.items.map { it as CleanerItem }.sortedBy { it.path }
    }

    @Test
    fun analyseFindsDownloadsApksAndThumbnails() {
        file("Download/report.pdf", 300)
        val apk = file("Download/old/setup.apk", 700)
        val thumbs = file("DCIM/.thumbnails/t1.jpg", 50).parentFile!!
        file("DCIM/.thumbnails/t1.txt", 5)
        file("Pictures/.thumbnails/notes.txt", 9)
        file("DCIM/photo.jpg", 1000)

        // Sorted by path, Download/old/setup.apk comes before Download/report.pdf, so the 700-byte
        // file is listed first; DCIM/photo.jpg lies outside Download and is not listed.
        assertEquals(listOf("setup.apk" to 700L, "report.pdf" to 300L),
            analyzed(CleanerType.DOWNLOAD).map { it.name to it.size })
        assertEquals(listOf(apk.path), analyzed(CleanerType.APK).map { it.path })
        // A .thumbnails folder counts whole, and only when it holds an image.
        val thumbnails = analyzed(CleanerType.THUMBNAIL)
        assertEquals(listOf(thumbs.path), thumbnails.map { it.path })
        // Counts the folder's own length plus its two files, 50 + 5 bytes; Pictures/.thumbnails
        // holds no image and is absent.
        assertEquals(thumbs.length() + 55, thumbnails[0].size)
    }

    @Test
    fun cleanDeletesTheSelectedItemsOnly() {
        val kept = file("Download/keep.txt", 5)
        val gone = file("Download/sub/old.zip", 3)
        val cleaner = manager.getCleaner(CleanerType.DOWNLOAD)
        // Only the zip in the subfolder is selected; keep.txt is analysed but left out.
        val selected = analyzed(CleanerType.DOWNLOAD).filter { it.path == gone.path }

        inScope { cleaner.clean(selected) }

        val state = cleaner.state.value as CleanerState.Cleaned<*>
        // The Cleaned state lists exactly the selected items, here 3 bytes in total.
        assertEquals(selected, state.items)
        assertEquals(3L, state.items.sumOf { it.size })
        assertFalse(gone.exists())
        // The emptied folder goes too; the rest stays and is all a cached analysis still offers.
        assertFalse(gone.parentFile!!.exists())
        assertTrue(kept.exists())
        inScope { cleaner.analyze(false) }
        assertEquals(listOf(kept.path), (cleaner.state.value as CleanerState.Analyzed<*>).items.map { (it as CleanerItem).path })
    }

    @Test
    fun cancelStopsARunningAnalysis() {
        // 100 files give the analysis enough work to be caught partway through.
        repeat(100) { file("Download/f$it.bin", 10) }
        val cleaner = manager.getCleaner(CleanerType.DOWNLOAD)
        // Both coroutines share this one thread, so the watcher runs only while the analysis is
        // suspended, and the cancel takes effect at the analysis's next suspension point.
        val oneThread = Executors.newSingleThreadExecutor().asCoroutineDispatcher()
        runBlocking {
            val job = manager.scope.launch(oneThread) { cleaner.analyze(true) }
            manager.scope.launch(oneThread) {
                // Waits up to 10 seconds for an Analyzing state that has counted at least 5 items.
                withTimeout(10_000) { cleaner.state.first { it is CleanerState.Analyzing && it.itemCount >= 5 } }
                job.cancel()
            }.join()
            job.join()
            assertTrue(job.isCancelled)
        }
        // A cancelled analysis still ends in Analyzed with what it found: at least the 5 items
        // seen, and fewer than all 100.
        val found = (cleaner.state.value as CleanerState.Analyzed<*>).items.size
        assertTrue("$found", found in 5 until 100)
        // Closing the dispatcher shuts down its executor's thread.
        oneThread.close()
    }

    @Test
    fun withoutStorageAccessAnalyseFails() {
        file("Download/report.pdf", 300)
        // Sets the all-files storage op to ignored for this app's uid, so the app has no storage
        // access when analyze runs.
        shadowOf(app.getSystemService(AppOpsManager::class.java)).setMode(
            AppOpsManager.OP_MANAGE_EXTERNAL_STORAGE, Process.myUid(), app.packageName, AppOpsManager.MODE_IGNORED
        )
        val cleaner = manager.getCleaner(CleanerType.DOWNLOAD)
        // runCatching turns the failure into a value the assertions can check.
        val error = runCatching { inScope { cleaner.analyze(true) } }.exceptionOrNull()
        assertTrue("$error", error is PermissionsNotGrantedException)
        // A refused analysis leaves the cleaner in Idle, not Analyzed.
        assertEquals(CleanerState.Idle, cleaner.state.value)
    }

    @Test
    fun photoCheckFindsOnlyPhotosTheBackendHolds() {
        // The server's photo store; one photo stays, and the other is moved to the trash.
        val photos = PhotoState.of(server)
        val kept = photos.addPhoto(account, 1L, false, 100, null)
        val trashed = photos.addPhoto(account, 2L, false, 100, null).also { photos.trash(it.id) }
        // As the cleaner's component builds it: the PhotosApi client and the inspector on it.
        val logger = LoggerImpl()
        val api = NetworkModule(app, token, server.url(), account.id.toString(), "test-agent", null, null, null)
            .createService(logger, null)
        // Built from the same token and user id that the manager was prepared with.
        val check = InspectorModule().provideBackendPhotoValidator(token, account.id.toString(), api, logger)
        runBlocking {
            // Only the photo the backend still holds passes; the trashed one and an id it never
            // had both fail.
            assertTrue(check.validate(kept.id))
            assertFalse(check.validate(trashed.id))
            assertFalse(check.validate("unknown"))
        }
    }
}
