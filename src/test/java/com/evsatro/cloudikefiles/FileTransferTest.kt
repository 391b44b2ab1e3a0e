/*
 * Runs uploads, downloads, cancellation, name-clash handling, offline copies and a
 * websocket-driven refresh of the files library against the FilesTestEnv store. CacheFiles serves
 * app files as content Uris for uploads from Uris, and DocTree is a documents provider that a
 * download to a tree Uri writes into. Transfers run in the background, so the tests poll with
 * await and read progress and status from the Realm models FileUploadModel and FileDownloadModel.
 * setUp registers CacheFiles and creates /in, the folder every test uses.
 */
package com.evsatro.cloudikefiles

import android.content.ContentProvider
import android.content.ContentValues
import android.content.pm.ProviderInfo
import android.os.CancellationSignal
import android.provider.DocumentsContract
import android.provider.DocumentsContract.Document
import android.provider.DocumentsContract.Root
import android.provider.DocumentsProvider
import android.database.MatrixCursor
import android.net.Uri
import android.os.ParcelFileDescriptor
import com.evsatro.cloudikefiles.core.FileManager
import com.evsatro.cloudikefiles.core.dto.FileItem
import com.evsatro.cloudikefiles.core.entity.FileDownloadModel
import com.evsatro.cloudikefiles.core.entity.FileUploadModel
import com.evsatro.cloudikefiles.core.upload.FileUploader.OverwriteMode
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.File
import kotlin.concurrent.thread

@RunWith(RobolectricTestRunner::class)
class FileTransferTest {
    /** Serves the app's cache files as content Uris, with their display name and size. */
    class CacheFiles : ContentProvider() {
        /**
         * The Uri path is the file's absolute path, as uri() builds it.
         */
        private fun file(uri: Uri) = File(uri.path!!)
        override fun onCreate() = true
        /**
         * Returns one row with the display name and byte size, whatever projection is asked for.
         */
        override fun query(uri: Uri, p: Array<String>?, s: String?, a: Array<String>?, o: String?) =
            MatrixCursor(arrayOf("_display_name", "_size")).apply { addRow(arrayOf(file(uri).name, file(uri).length())) }
        /**
         * Always opens the file read-only, whatever mode is requested.
         */
        override fun openFile(uri: Uri, mode: String) = ParcelFileDescriptor.open(file(uri), ParcelFileDescriptor.MODE_READ_ONLY)
        override fun getType(uri: Uri) = "application/octet-stream"
        override fun insert(uri: Uri, values: ContentValues?): Uri? = null
        override fun delete(uri: Uri, s: String?, a: Array<String>?) = 0
        override fun update(uri: Uri, v: ContentValues?, s: String?, a: Array<String>?) = 0
    }

    /** A document tree in the app's files dir, as a storage app would offer it. */
    class DocTree : DocumentsProvider() {
        /**
         * Files live in filesDir/tree, created on demand. The id root is the tree itself and any
         * other id is a file name directly inside it, so the tree is flat.
         */
        private fun file(id: String) = File(context!!.filesDir, "tree").apply { mkdirs() }.let { if (id == "root") it else File(it, id) }
        override fun onCreate() = true
        /**
         * Reports no roots and no children.
         */
        override fun queryRoots(p: Array<String>?) = MatrixCursor(arrayOf(Root.COLUMN_ROOT_ID))
        override fun queryChildDocuments(parent: String, p: Array<String>?, s: String?) = MatrixCursor(arrayOf(Document.COLUMN_DOCUMENT_ID))
        override fun queryDocument(id: String, p: Array<String>?) = MatrixCursor(arrayOf(Document.COLUMN_DOCUMENT_ID, Document.COLUMN_MIME_TYPE, Document.COLUMN_FLAGS)).apply {
            // Every document claims to accept new children and deletion. Only the mime type
            // depends on whether the file is a directory.
            addRow(arrayOf(id, if (file(id).isDirectory) Document.MIME_TYPE_DIR else "application/octet-stream", Document.FLAG_DIR_SUPPORTS_CREATE or Document.FLAG_SUPPORTS_DELETE))
        }
        override fun openDocument(id: String, mode: String, signal: CancellationSignal?) = ParcelFileDescriptor.open(file(id), ParcelFileDescriptor.parseMode(mode))
        /**
         * The new document's id is its name. createNewFile leaves an existing file untouched, and
         * the mime type is ignored.
         */
        override fun createDocument(parent: String, mime: String, name: String) = name.also { file(name).createNewFile() }
        override fun deleteDocument(id: String) { file(id).delete() }
        /**
         * Any id counts as a child of any parent, so every access below the tree Uri is accepted.
         */
        override fun isChildDocument(parent: String, id: String) = true
    }

    private lateinit var env: FilesTestEnv
    private val app get() = RuntimeEnvironment.getApplication()
    /**
     * Read through a getter, so it is only used once setUp has set env.
     */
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
        // Runs check at least once, then every 50 ms. After 20 seconds without success it throws
        // an AssertionError naming what.
        val end = System.currentTimeMillis() + 20_000
        while (!check()) {
            if (System.currentTimeMillis() > end) throw AssertionError("never happened: $what")
            Thread.sleep(50)
        }
    }

    /**
     * null when the path is not on the server.
     */
    private fun serverBytes(path: String) = env.store.get(a, path)?.data

    private fun upload(name: String, data: ByteArray, mode: OverwriteMode) {
        val f = File(app.filesDir, name).apply { writeBytes(data) }
        // blockingGet waits only for the enqueue. The transfer finishes later, which is why
        // callers await the server side.
        FileManager.uploader.enqueueFilesFromPaths(listOf(f.path), "/in", mode).blockingGet()
    }

    @Test
    fun uploadsFromPathAndChunkedFromContentUri() {
        upload("small.txt", "hello".toByteArray(), OverwriteMode.NOT_OVERWRITE)
        await("small upload") { serverBytes("/in/small.txt")?.contentEquals("hello".toByteArray()) == true }

        // 5,242,880 is 5 × 1024 × 1024, plus 4000 bytes. Each byte is its index mod 251, and since
        // 251 does not divide 1024 the pattern shifts at every power-of-two offset, so a block at
        // the wrong offset changes the bytes.
        val big = ByteArray(5_242_880 + 4000) { (it % 251).toByte() }
        val bigFile = File(app.cacheDir, "big.bin").apply { writeBytes(big) }
        // Uploaded from a content Uri, so the name and size come from CacheFiles.query.
        FileManager.uploader.enqueueFilesFromUris(listOf(uri(bigFile)), "/in", OverwriteMode.NOT_OVERWRITE).blockingGet()
        await("chunked upload") { serverBytes("/in/big.bin") != null }
        // The wait only needs the file to exist. The full comparison then catches a short or
        // misordered upload.
        assertArrayEquals(big, serverBytes("/in/big.bin"))
    }

    /**
     * Puts the authority in front of the absolute path, as CacheFiles expects.
     */
    private fun uri(f: File) = Uri.parse("content://test.files" + f.path)

    /**
     * Returns false when no model has this field value or check rejects it. use closes the Realm.
     */
    private fun <T : io.realm.RealmObject> model(type: Class<T>, field: String, path: String, check: (T) -> Boolean) =
        FileManager.instance.realm.use { r -> r.where(type).equalTo(field, path).findFirst()?.let(check) == true }

    /** Waits until the progress stops moving short of the end. */
    private fun stalled(progress: () -> Float) {
        var last = -1f
        // last starts at -1, so the first reading never matches. Each check sleeps 700 ms after
        // saving the reading, so two equal readings below 1 count as stalled. A transfer that
        // completes never stalls and await times out.
        await("progress stalls") { progress().let { p -> (p == last && p < 1f).also { last = p; Thread.sleep(700) } } }
    }

    @Test
    fun cancelsUploadAndDownloadInProgress() {
        val big = ByteArray(25 * 1024 * 1024) { (it % 13).toByte() }
        upload("huge.bin", big, OverwriteMode.NOT_OVERWRITE)
        // The cancel is sent only after progress rises above 0, so it hits a running upload.
        await("upload running") { model(FileUploadModel::class.java, "destPath", "/in/huge.bin") { it.progress > 0f } }
        FileManager.uploader.cancelUpload("/in/huge.bin")
        // single() requires exactly one upload model in Realm.
        stalled { FileManager.instance.realm.use { r -> r.where(FileUploadModel::class.java).findAll().single().progress } }
        assertNull(serverBytes("/in/huge.bin"))

        // The same bytes are put straight on the server, so the second half tests a download.
        env.store.put(a, "/in/movie.mp4", false, big)
        val item = env.item("/in", "movie.mp4")
        val dir = File(app.filesDir, "dl").apply { mkdirs() }
        FileManager.downloader.downloadToDir(item, dir.path)
        await("download running") { model(FileDownloadModel::class.java, "sourcePath", "/in/movie.mp4") { it.progress > 0f } }
        // the item as a list row builds it carries the running download
        FileManager.downloader.cancelDownload(FileItem.fromRealm(null, "/in/movie.mp4"))
        stalled { FileManager.instance.realm.use { r -> r.where(FileDownloadModel::class.java).findAll().single().progress } }
        // The cancelled download leaves nothing in the target folder.
        assertTrue(dir.list()!!.isEmpty())
    }

    @Test
    fun editedLocalCopyIsUploadedBack() {
        // the open-file check: a shared copy edited on the device goes back with UPDATE
        env.store.put(a, "/in/notes.txt", false, "draft".toByteArray())
        // getFilesSorted returns the file's local cache copy. That copy is edited and uploaded
        // back by its Uri.
        val copy = File(FileManager.downloader.getFilesSorted(listOf(env.item("/in", "notes.txt"))).blockingGet().single().cachePath!!)
        copy.writeText("edited on device")
        FileManager.uploader.enqueueFilesFromUris(listOf(uri(copy)), "/in", OverwriteMode.UPDATE).blockingGet()
        await("edited copy uploaded") { serverBytes("/in/notes.txt")?.let { String(it) } == "edited on device" }
        // Still one child, so UPDATE replaced the file instead of adding a conflict copy.
        assertEquals(1, env.store.children(a, "/in").size)
    }

    @Test
    fun nameClashFollowsOverwriteMode() {
        env.put("/in/a.txt", "old")
        upload("a.txt", "new".toByteArray(), OverwriteMode.NOT_OVERWRITE)
        await("conflict copy") { env.store.children(a, "/in").size == 2 }
        val copy = env.store.children(a, "/in").first { it.path != "/in/a.txt" }
        // With NOT_OVERWRITE the clash creates a_conflict_<digits>.txt holding the new bytes,
        // while a.txt keeps the old ones.
        assertTrue(copy.path, copy.path.matches(Regex("/in/a_conflict_\\d+\\.txt")))
        assertEquals("new", String(copy.data))
        assertEquals("old", String(serverBytes("/in/a.txt")!!))

        upload("a.txt", "newer".toByteArray(), OverwriteMode.OVERWRITE)
        await("overwrite") { serverBytes("/in/a.txt")?.let { String(it) } == "newer" }
        // OVERWRITE replaces a.txt in place. The conflict copy remains, so there are still 2
        // entries.
        assertEquals(2, env.store.children(a, "/in").size)
    }

    @Test
    fun downloadsToAppStorageAndExportsForSharing() {
        // 300,000 bytes, each its index mod 7.
        val data = ByteArray(300_000) { (it % 7).toByte() }
        env.store.put(a, "/in/photo.jpg", false, data)
        val item = env.item("/in", "photo.jpg")
        val dir = File(app.filesDir, "downloads").apply { mkdirs() }
        // while a download to a path runs, the folder's listing points its item at the target file
        val running = FileDownloadModel().apply { sourcePath = item.path; localPath = File(dir, "photo.jpg").path; status = FileDownloadModel.Status.DOWNLOADING.name }
        assertEquals(running.localPath, FileItem.withDownload(item, running).localPath)
        // the folder is being fetched when the download ends, so the download's own fetch joins a running one
        val fetching = thread { while (!model(FileDownloadModel::class.java, "sourcePath", "/in/photo.jpg") { it.status == FileDownloadModel.Status.DONE.name || it.status == FileDownloadModel.Status.FINALIZED.name }) FileManager.browser.fetchDirectory("/in").blockingAwait() }
        FileManager.downloader.downloadToDir(item, dir.path)
        await("download") { File(dir, "photo.jpg").let { it.exists() && it.length() == data.size.toLong() } }
        assertArrayEquals(data, File(dir, "photo.jpg").readBytes())
        // join makes sure the fetch loop is over before the finalize check below.
        fetching.join()
        // a row still running when the cache asks is left to it, so the share waits for its end;
        // once the folder is fetched again the finished download is finalized (its row shows no transfer)
        await("download finalized") { model(FileDownloadModel::class.java, "sourcePath", "/in/photo.jpg") { it.status == FileDownloadModel.Status.FINALIZED.name } }

        val shared = FileManager.downloader.getFilesSorted(listOf(item)).blockingGet()
        // The copy prepared for sharing is read from its cachePath and must match the server
        // bytes.
        assertArrayEquals(data, File(shared.single().cachePath!!).readBytes())

        // On attach, DocumentsProvider requires the provider to be exported, to grant Uri
        // permissions and to be guarded by MANAGE_DOCUMENTS, so the ProviderInfo sets all three.
        Robolectric.buildContentProvider(DocTree::class.java).create(ProviderInfo().apply {
            authority = "test.tree"; exported = true; grantUriPermissions = true
            readPermission = android.Manifest.permission.MANAGE_DOCUMENTS; writePermission = readPermission
        })
        // The tree Uri points at DocTree's root. Its createDocument makes photo.jpg in
        // filesDir/tree, where the bytes are then checked.
        FileManager.downloader.downloadToUri(item, DocumentsContract.buildTreeDocumentUri("test.tree", "root"), false)
        val doc = File(app.filesDir, "tree/photo.jpg")
        await("download to document") { doc.length() == data.size.toLong() }
        assertArrayEquals(data, doc.readBytes())
    }

    @Test
    fun offlineFileIsKeptUpdatedAndRemoved() {
        env.store.put(a, "/in/doc.txt", false, "v1".toByteArray())
        FileManager.offlineManager.addFile(env.item("/in", "doc.txt"))
        // Lists /in on each call, so every check sees the current row.
        fun local() = env.list("/in").first { it.name == "doc.txt" }
        // Done only when the row is AVAILABLE and its local file holds v1.
        await("offline copy") { local().let { it.offlineStatus == FileItem.OfflineStatus.AVAILABLE && File(it.localPath!!).readText() == "v1" } }

        env.store.put(a, "/in/doc.txt", false, "v2".toByteArray())
        FileManager.offlineManager.resyncAll()
        // After the server change, resyncAll must bring v2 into the offline copy.
        await("offline update") { File(local().localPath!!).readText() == "v2" }

        // The path is saved before removal, because afterwards the row must read UNAVAILABLE and
        // the old file must be gone.
        val path = local().localPath!!
        FileManager.offlineManager.removeFile(local())
        await("offline removal") { local().offlineStatus == FileItem.OfflineStatus.UNAVAILABLE && !File(path).exists() }
    }

    @Test
    fun websocketEventRefreshesFolder() {
        // Lists the empty folder first, so /in is cached before the event arrives.
        env.list("/in") { it.isEmpty() }
        env.put("/in/from-web")
        // The new folder exists only on the server until this folder_created event makes the
        // library refresh /in.
        FileManager.wsEventHandler.handleEvent(JSONObject().put("type", "folder_created").put("path", "/in/from-web"))
        assertEquals(listOf("from-web"), env.list("/in") { it.size == 1 }.map { it.name })
    }
}
