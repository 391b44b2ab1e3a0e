/*
 * Runs the photo cleaner end to end under Robolectric against an in-process BackendServer. setUp
 * fakes external storage, a Wi-Fi connection, a MediaStore provider and WorkManager, then points
 * PhotoManager at the server with an open session token. The test stores two backend photos, one
 * of them trashed, and scans the backend so photo_master rows exist. local() then writes file rows
 * and checksums straight into the photos database, finding each photo's attr id through attrOf.
 * The cleaner is analyzed and cleaned through CleanerManagerHolder, and its deletes reach the disk
 * through Media.delete. tearDown resets the static setup of PhotoManager and WorkManager so the
 * next test can initialize them again.
 */
package com.evsatro.cloudikecleaner

import android.Manifest
import android.content.ContentProvider
import android.content.ContentUris
import android.content.ContentValues
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.Uri
import android.provider.MediaStore
import androidx.work.Configuration
import androidx.work.WorkManager
import com.backendstub.BackendServer
import com.backendstub.PhotoState
import com.evsatro.cloudikecleaner.core.CleanerManagerHolder
import com.evsatro.cloudikecleaner.core.cleaner.CleanerState
import com.evsatro.cloudikecleaner.core.cleaner.CleanerType
import com.evsatro.cloudikecleaner.core.data.items.TrashPhotoItem
import com.evsatro.cloudikephotos.core.PhotoManager
import com.evsatro.logging.Logger
import java.io.File
import java.security.MessageDigest
import java.util.Base64
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.async
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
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

@RunWith(RobolectricTestRunner::class)
class PhotoCleanerTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * JUnit creates a new instance for each test method, so every test gets its own server, and
     * the account and token below belong to it.
     */
    private val server = BackendServer()
    private val account = server.state.account("photos@example.com")
    /**
     * The same token serves both PhotoManager.prepare in setUp and the cleaner manager's
     * prepareToWork in the test.
     */
    private val token = server.state.openSession(account)
    private lateinit var sdcard: File

    /**
     * The device's media store: deletes photos by MediaStore id (local() hands out their content).
     * It refuses listings, so the photos library's own local scan fails, which the cleaner
     * tolerates, and the local rows recorded by local() stand.
     */
    class Media : ContentProvider() {
        override fun onCreate() = true
        /**
         * Removes the id's entry and deletes its file. It returns 1 only when a file was mapped
         * and its delete succeeded, so an unknown id or a file already gone reports 0 rows.
         */
        override fun delete(uri: Uri, selection: String?, args: Array<String>?) =
            if (files.remove(ContentUris.parseId(uri))?.delete() == true) 1 else 0
        override fun query(uri: Uri, p: Array<String>?, s: String?, a: Array<String>?, o: String?) = throw SecurityException("listing")
        override fun getType(uri: Uri) = null
        override fun insert(uri: Uri, values: ContentValues?) = null
        override fun update(uri: Uri, values: ContentValues?, s: String?, a: Array<String>?) = 0

        companion object {
            /**
             * Kept in the companion because Robolectric, not the test, creates the provider
             * instance. local() fills the map and delete() empties it. Reusing an id replaces the
             * earlier file.
             */
            val files = mutableMapOf<Long, File>()
        }
    }

    @Before
    fun setUp() {
        Logger.init(app, null)
        // The sdcard dir is wiped and recreated on each run, so files from an earlier test do not
        // survive.
        sdcard = ShadowEnvironment.addExternalDir("sdcard").apply { deleteRecursively(); mkdirs() }
        ShadowEnvironment.setExternalStorageDirectory(sdcard.toPath())
        shadowOf(app).grantPermissions(Manifest.permission.INTERNET, Manifest.permission.ACCESS_NETWORK_STATE)
        val connectivity = app.getSystemService(ConnectivityManager::class.java)
        // Gives the active network Wi-Fi transport plus the internet, validated and not-roaming
        // capabilities, so code that reads NetworkCapabilities sees a usable connection.
        shadowOf(connectivity).setNetworkCapabilities(connectivity.activeNetwork, ShadowNetworkCapabilities.newInstance().also {
            shadowOf(it).addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
            for (c in listOf(NetworkCapabilities.NET_CAPABILITY_INTERNET, NetworkCapabilities.NET_CAPABILITY_VALIDATED,
                NetworkCapabilities.NET_CAPABILITY_NOT_ROAMING)) shadowOf(it).addCapability(c)
        })
        // Registering Media under MediaStore.AUTHORITY makes content resolver calls on MediaStore
        // Uris reach it.
        Robolectric.setupContentProvider(Media::class.java, MediaStore.AUTHORITY)
        // WorkManager.initialize throws if an instance already exists, which is why tearDown
        // clears both static instances.
        WorkManager.initialize(app, Configuration.Builder().build())
        PhotoManager.initialize(app, PhotoManager.CompetitionMode.STANDALONE, "com.evsatro.NO_COMPETITOR_APP", true)
        server.start()
        // The server must already be started before url() is read. A trailing slash is added here,
        // while prepareToWork in the test gets the bare url.
        PhotoManager.prepare(server.url() + "/", token, account.id.toString(), "test")
    }

    /** PhotoManager and WorkManager keep their first setup for the JVM; undo them. */
    @After
    fun tearDown() {
        // Waits at most 10 seconds. The Boolean from blockingAwait is ignored, so a timed-out
        // logout does not fail the test.
        PhotoManager.logout().blockingAwait(10, TimeUnit.SECONDS)
        server.shutdown()
        // Clears the private isInitialized flag by reflection, so PhotoManager.initialize runs
        // fully again in the next setUp.
        PhotoManager::class.java.getDeclaredField("isInitialized").apply { isAccessible = true }.set(null, false)
        for (name in listOf("sDefaultInstance", "sDelegatedInstance")) {
            Class.forName("androidx.work.impl.WorkManagerImpl").getDeclaredField(name).apply { isAccessible = true }.set(null, null)
        }
    }

    /** A local copy of a photo, as the photos library's local scan records it: file row and checksum. */
    private fun local(localId: Long, attrId: Long, name: String): File {
        // Each file's content is its own name, so files with different names get different
        // checksums. For example, copy.jpg holds 8 bytes.
        val file = File(sdcard, "DCIM/$name").apply { parentFile!!.mkdirs(); writeText(name) }
        Media.files[localId] = file
        // Reads of the MediaStore image Uri with this id are answered by the shadow resolver with
        // the file's bytes, not by Media.
        val uri = ContentUris.withAppendedId(MediaStore.Images.Media.getContentUri(MediaStore.VOLUME_EXTERNAL), localId)
        shadowOf(app.contentResolver).registerInputStreamSupplier(uri) { file.inputStream() }
        // The checksum is "sha1:" followed by URL-safe Base64 of the SHA-1 digest. Padding is
        // kept, because getUrlEncoder is used without withoutPadding().
        val checksum = "sha1:" + Base64.getUrlEncoder().encodeToString(MessageDigest.getInstance("SHA1").digest(file.readBytes()))
        val db = PhotoManager.getDatabase(false).openHelper.writableDatabase
        // This local_file row and the checksum update below replace the library's local scan,
        // which fails because Media refuses queries. The row ties the MediaStore id to the attr
        // id, with an enabled DCIM bucket and zero timestamps.
        db.execSQL("INSERT INTO local_file (attr_id_f, local_id, path, bucket_id_f, taken_at, added_at, modified_at, is_bucket_enabled_f) " +
            "VALUES (?, ?, ?, 'DCIM', 0, 0, 0, 1)", arrayOf(attrId, localId, file.path))
        db.execSQL("UPDATE photo_attr SET checksum = ? WHERE attr_autoid = ?", arrayOf(checksum, attrId))
        return file
    }

    /**
     * Needs a matching row: on an empty cursor moveToFirst returns false and getLong throws. It
     * must therefore run after scanBackend has stored the photos.
     */
    private fun attrOf(backendId: String) = PhotoManager.getDatabase(false).openHelper.writableDatabase
        .query("SELECT attr_id_p FROM photo_master WHERE backend_id = ?", arrayOf(backendId)).use { it.moveToFirst(); it.getLong(0) }

    @Test
    fun photoCleanerOffersAndDeletesOnlyLocalCopiesOfBackedUpPhotos() {
        val photos = PhotoState.of(server)
        val backedUp = photos.addPhoto(account, 1L, false, 100, null)
        // The second photo is trashed right away, so only the first counts as held by the backend.
        val trashed = photos.addPhoto(account, 2L, false, 100, null).also { photos.trash(it.id) }
        // The scan must finish first so that attrOf finds photo_master rows for both backend ids.
        assertTrue(PhotoManager.timeline.scanBackend(true).blockingAwait(10, TimeUnit.SECONDS))
        val copy = local(11, attrOf(backedUp.id), "copy.jpg")
        // Ids 11 and 12 become MediaStore ids. Id 12 belongs to the trashed photo, so its file has
        // to survive cleaning.
        val notBackedUp = local(12, attrOf(trashed.id), "only-here.jpg")

        val manager = CleanerManagerHolder.ensureCleanerManager(app)
        runBlocking { manager.prepareToWork(token, server.url(), account.id.toString(), "test") }
        val cleaner = manager.getCleaner(CleanerType.PHOTO)
        // analyze runs in manager.scope and is awaited through runBlocking, so the state read
        // below is final.
        runBlocking { manager.scope.async { cleaner.analyze(true) }.await() }
        // Only the local copy of a photo the backend holds (outside the trash) is offered.
        val offered = (cleaner.state.value as CleanerState.Analyzed<*>).items
        // TrashPhotoItem equality compares the name, the length (8 bytes for copy.jpg) and localId
        // 11. Any extra offered item also fails the list comparison.
        assertEquals(listOf(TrashPhotoItem(copy.name, copy.length(), localId = 11)), offered)

        runBlocking { manager.scope.async { cleaner.clean(offered) }.await() }
        // Cleaned must report exactly the items that were offered. Afterwards only the matching
        // file is gone from disk.
        assertEquals(offered, (cleaner.state.value as CleanerState.Cleaned<*>).items)
        assertFalse(copy.exists())
        assertTrue(notBackedUp.exists())
    }
}
