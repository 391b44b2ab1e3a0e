package com.evsatro.cloudikefiles

import android.content.ContentProvider
import android.content.ContentValues
import android.database.MatrixCursor
import android.net.Uri
import android.os.ParcelFileDescriptor
import com.evsatro.cloudikefiles.core.FileManager
import com.evsatro.cloudikefiles.core.dto.FileItem
import com.evsatro.cloudikefiles.core.upload.FileUploader.OverwriteMode
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.File

@RunWith(RobolectricTestRunner::class)
class FileTransferTest {
    /** Serves the app's cache files as content Uris, with their display name and size. */
    class CacheFiles : ContentProvider() {
        private fun file(uri: Uri) = File(context!!.cacheDir, uri.lastPathSegment!!)
        override fun onCreate() = true
        override fun query(uri: Uri, p: Array<String>?, s: String?, a: Array<String>?, o: String?) =
            MatrixCursor(arrayOf("_display_name", "_size")).apply { addRow(arrayOf(file(uri).name, file(uri).length())) }
        override fun openFile(uri: Uri, mode: String) = ParcelFileDescriptor.open(file(uri), ParcelFileDescriptor.MODE_READ_ONLY)
        override fun getType(uri: Uri) = "application/octet-stream"
        override fun insert(uri: Uri, values: ContentValues?): Uri? = null
        override fun delete(uri: Uri, s: String?, a: Array<String>?) = 0
        override fun update(uri: Uri, v: ContentValues?, s: String?, a: Array<String>?) = 0
    }

    private lateinit var env: FilesTestEnv
    private val app get() = RuntimeEnvironment.getApplication()
    private val a get() = env.account.id

    @Before
    fun setUp() {
        env = FilesTestEnv()
        Robolectric.setupContentProvider(CacheFiles::class.java, "test.files")
        env.put("/in")
    }

    @After
    fun tearDown() = env.close()

    private fun await(what: String, check: () -> Boolean) {
        val end = System.currentTimeMillis() + 20_000
        while (!check()) {
            if (System.currentTimeMillis() > end) throw AssertionError("never happened: $what")
            Thread.sleep(50)
        }
    }

    private fun serverBytes(path: String) = env.store.get(a, path)?.data

    private fun upload(name: String, data: ByteArray, mode: OverwriteMode) {
        val f = File(app.filesDir, name).apply { writeBytes(data) }
        FileManager.uploader.enqueueFilesFromPaths(listOf(f.path), "/in", mode).blockingGet()
    }

    @Test
    fun uploadsFromPathAndChunkedFromContentUri() {
        upload("small.txt", "hello".toByteArray(), OverwriteMode.NOT_OVERWRITE)
        await("small upload") { serverBytes("/in/small.txt")?.contentEquals("hello".toByteArray()) == true }

        val big = ByteArray(5_242_880 + 4000) { (it % 251).toByte() }
        File(app.cacheDir, "big.bin").writeBytes(big)
        FileManager.uploader.enqueueFilesFromUris(listOf(Uri.parse("content://test.files/big.bin")), "/in", OverwriteMode.NOT_OVERWRITE).blockingGet()
        await("chunked upload") { serverBytes("/in/big.bin") != null }
        assertArrayEquals(big, serverBytes("/in/big.bin"))
    }

    @Test
    fun nameClashFollowsOverwriteMode() {
        env.put("/in/a.txt", "old")
        upload("a.txt", "new".toByteArray(), OverwriteMode.NOT_OVERWRITE)
        await("conflict copy") { env.store.children(a, "/in").size == 2 }
        val copy = env.store.children(a, "/in").first { it.path != "/in/a.txt" }
        assertTrue(copy.path, copy.path.matches(Regex("/in/a_conflict_\\d+\\.txt")))
        assertEquals("new", String(copy.data))
        assertEquals("old", String(serverBytes("/in/a.txt")!!))

        upload("a.txt", "newer".toByteArray(), OverwriteMode.OVERWRITE)
        await("overwrite") { serverBytes("/in/a.txt")?.let { String(it) } == "newer" }
        assertEquals(2, env.store.children(a, "/in").size)
    }

    @Test
    fun downloadsToAppStorageAndExportsForSharing() {
        val data = ByteArray(300_000) { (it % 7).toByte() }
        env.store.put(a, "/in/photo.jpg", false, data)
        val item = env.item("/in", "photo.jpg")
        val dir = File(app.filesDir, "downloads").apply { mkdirs() }
        FileManager.downloader.downloadToDir(item, dir.path)
        await("download") { File(dir, "photo.jpg").let { it.exists() && it.length() == data.size.toLong() } }
        assertArrayEquals(data, File(dir, "photo.jpg").readBytes())

        val exported = FileManager.downloader.getFilesSorted(listOf(item)).blockingGet()
        assertArrayEquals(data, File(exported.single().cachePath!!).readBytes())
    }

    @Test
    fun offlineFileIsKeptUpdatedAndRemoved() {
        env.store.put(a, "/in/doc.txt", false, "v1".toByteArray())
        FileManager.offlineManager.addFile(env.item("/in", "doc.txt"))
        fun local() = env.list("/in").first { it.name == "doc.txt" }
        await("offline copy") { local().let { it.offlineStatus == FileItem.OfflineStatus.AVAILABLE && File(it.localPath!!).readText() == "v1" } }

        env.store.put(a, "/in/doc.txt", false, "v2".toByteArray())
        FileManager.offlineManager.resyncAll()
        await("offline update") { File(local().localPath!!).readText() == "v2" }

        val path = local().localPath!!
        FileManager.offlineManager.removeFile(local())
        await("offline removal") { local().offlineStatus == FileItem.OfflineStatus.UNAVAILABLE && !File(path).exists() }
    }

    @Test
    fun websocketEventRefreshesFolder() {
        env.list("/in") { it.isEmpty() }
        env.put("/in/from-web")
        FileManager.wsEventHandler.handleEvent(JSONObject().put("type", "folder_created").put("path", "/in/from-web"))
        assertEquals(listOf("from-web"), env.list("/in") { it.size == 1 }.map { it.name })
    }
}
