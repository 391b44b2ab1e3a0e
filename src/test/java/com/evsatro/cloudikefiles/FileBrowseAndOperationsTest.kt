/*
 * Exercises the files library's browsing and file operations against a server-side store held by
 * FilesTestEnv. The tests fill the store with env.put and read it back through env.store. Listings
 * come from env.list with a predicate on the expected rows, and operations go through
 * FileManager.operations and are checked on the store side. Expected errors go through failure,
 * which accepts the exception thrown directly or as its cause.
 */
package com.evsatro.cloudikefiles

import com.evsatro.cloudikefiles.core.FileManager
import com.evsatro.cloudikefiles.core.dto.FileItem
import com.evsatro.cloudikefiles.core.entity.FileEntity
import com.evsatro.cloudikefiles.core.exception.AlreadyExistsException
import com.evsatro.cloudikefiles.core.exception.InvalidFileNameException
import com.evsatro.cloudikefiles.core.exception.SameFolderException
import com.evsatro.cloudikefiles.core.filebrowser.FileTreeBrowser.Sort
import com.evsatro.cloudikefiles.core.filebrowser.ItemMetadataFetcher
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class FileBrowseAndOperationsTest {
    private lateinit var env: FilesTestEnv

    @Before
    fun setUp() {
        env = FilesTestEnv()
    }

    @After
    fun tearDown() {
        // Closes the env only while the manager is prepared, because logoutClearsRealmData already
        // closes it inside the test.
        if (FileManager.instance.isPrepared) env.close()
    }

    private fun names(l: List<FileItem>) = l.map { it.name }

    private fun <T : Throwable> failure(type: Class<T>, block: () -> Unit) {
        // A blocking Rx call can deliver the error wrapped, so both the exception and its cause
        // are checked. If nothing is thrown, e is null and the message reads "got null".
        val e = runCatching(block).exceptionOrNull()
        assertTrue("expected ${type.simpleName}, got $e", type.isInstance(e) || type.isInstance(e?.cause))
    }

    @Test
    fun listsFoldersInEachSortOrderAndRefreshes() {
        env.put("/docs")
        env.put("/docs/sub")
        env.put("/docs/sub/d.txt", "d")
        env.put("/z.txt", "z")
        // name, size, created, modified: each order below differs from the others
        for ((name, c, m) in listOf(Triple("a.txt", 200L, 100L), Triple("b.jpg", 300L, 200L), Triple("c.pdf", 100L, 300L))) {
            // Sizes are a.txt 3, b.jpg 1 and c.pdf 2 bytes; created a 200, b 300, c 100; modified
            // a 100, b 200, c 300. So size descending gives a, c, b; modified descending gives c,
            // b, a; created descending gives b, a, c; and created ascending gives c, a, b.
            env.put("/docs/$name", "x".repeat(mapOf("a.txt" to 3, "b.jpg" to 1, "c.pdf" to 2)[name]!!)).apply { created = c; modified = m }
        }
        // docs/sub and its file are not root entries, so the root holds just docs and z.txt.
        assertEquals(listOf("docs", "z.txt"), names(env.list("/") { it.size == 2 }))
        val all = { l: List<FileItem> -> l.size == 4 }
        assertEquals(listOf("sub", "a.txt", "b.jpg", "c.pdf"), names(env.list("/docs", Sort.NAME_ASC_DIR_FIRST, all)))
        // The expected file order follows the extensions alphabetically: jpg, pdf, txt.
        assertEquals(listOf("sub", "b.jpg", "c.pdf", "a.txt"), names(env.list("/docs", Sort.TYPE_ASC_DIR_FIRST, all)))
        assertEquals(listOf("sub", "a.txt", "c.pdf", "b.jpg"), names(env.list("/docs", Sort.SIZE_DESC_DIR_FIRST, all)))
        assertEquals(listOf("sub", "c.pdf", "b.jpg", "a.txt"), names(env.list("/docs", Sort.MODIFIED_DESC_DIR_FIRST, all)))
        assertEquals(listOf("sub", "b.jpg", "a.txt", "c.pdf"), names(env.list("/docs", Sort.CREATED_DESC_DIR_FIRST, all)))
        assertEquals(listOf("sub", "c.pdf", "a.txt", "b.jpg"), names(env.list("/docs", Sort.CREATED_ASC_DIR_FIRST, all)))
        // Compared as a set, since NO_SORTING fixes no order.
        assertEquals(setOf("sub", "a.txt", "b.jpg", "c.pdf"), names(env.list("/docs", Sort.NO_SORTING, all)).toSet())
        assertEquals(listOf("d.txt"), names(env.list("/docs/sub") { it.size == 1 }))
        assertTrue(env.list("/docs") { it.size == 4 }.first { it.name == "sub" }.isDirectory)

        // a change made on the server shows after the next refresh
        env.put("/docs/new.txt", "n")
        env.store.remove(env.account.id, "/docs/c.pdf")
        // The predicate holds only once new.txt is listed and c.pdf is gone, still 4 rows in all.
        assertEquals(listOf("sub", "a.txt", "b.jpg", "new.txt"), names(env.list("/docs") { it.size == 4 && it.any { i -> i.name == "new.txt" } }))
    }

    @Test
    fun createsRenamesCopiesMovesAndDeletes() {
        val ops = FileManager.operations
        val a = env.account.id
        assertEquals("/work", ops.createDirectory("/work", 1L).blockingGet().path)
        assertTrue(env.store.get(a, "/work").folder)
        // Creating the same folder again fails, and a name ending in a dot is refused.
        failure(AlreadyExistsException::class.java) { ops.createDirectory("/work", 1L).blockingGet() }
        failure(InvalidFileNameException::class.java) { ops.createDirectory("/bad.", 1L).blockingGet() }

        env.put("/notes.txt", "notes")
        ops.rename(env.item("/", "notes.txt"), "plan.txt").blockingGet()
        assertNull(env.store.get(a, "/notes.txt"))
        assertEquals("notes", String(env.store.get(a, "/plan.txt").data))
        // plan.txt cannot take the name work, because that folder was created above.
        failure(AlreadyExistsException::class.java) { ops.rename(env.item("/", "plan.txt"), "work").blockingGet() }
        failure(InvalidFileNameException::class.java) { ops.rename(env.item("/", "plan.txt"), "a/b").blockingGet() }

        ops.copy(env.item("/", "plan.txt"), "/work", true).blockingGet()
        // Copy keeps the source. Move below removes it.
        assertNotNull(env.store.get(a, "/plan.txt"))
        assertEquals("notes", String(env.store.get(a, "/work/plan.txt").data))

        env.put("/move.txt", "m")
        ops.move(env.item("/", "move.txt"), "/work", true).blockingGet()
        assertNull(env.store.get(a, "/move.txt"))
        assertNotNull(env.store.get(a, "/work/move.txt"))
        // Moving an item into the folder it already sits in is refused.
        failure(SameFolderException::class.java) { ops.move(env.item("/work", "move.txt"), "/work", true).blockingGet() }

        ops.delete(env.item("/", "plan.txt")).blockingGet()
        assertNull(env.store.get(a, "/plan.txt"))
        env.put("/work/old.txt", "o")
        // /work then holds plan.txt, move.txt and old.txt. All but plan.txt are deleted.
        ops.deleteMultiple(env.list("/work") { it.size == 3 }.filter { it.name != "plan.txt" }).blockingAwait()
        assertEquals(listOf("plan.txt"), env.store.children(a, "/work").map { FileStoreName(it.path) })
        assertEquals(listOf("plan.txt"), names(env.list("/work") { it.size == 1 }))
    }

    /**
     * Last path segment: for example, /work/plan.txt gives plan.txt.
     */
    private fun FileStoreName(path: String) = path.substringAfterLast('/')

    @Test
    fun createsAndRemovesPublicLink() {
        env.put("/share.txt", "s")
        val linked = FileManager.operations.createLink(env.item("/", "share.txt")).blockingGet()
        assertNotNull(linked.publicHash)
        // The hash returned by createLink must be stored on the server entry. deleteLink must
        // clear it on both the returned item and the entry.
        assertEquals(env.store.get(env.account.id, "/share.txt").publicHash, linked.publicHash)
        val unlinked = FileManager.operations.deleteLink(linked).blockingGet()
        assertNull(unlinked.publicHash)
        assertNull(env.store.get(env.account.id, "/share.txt").publicHash)
    }

    @Test
    fun itemDetailsCarrySizeAndDates() {
        env.put("/report.pdf", "12345").apply { created = 1_600_000_000_000; modified = 1_700_000_000_000 }
        // Fetches the item into the cache that FileItem.fromRealm then reads, so the 5-byte size
        // and the dates come from the server entry.
        ItemMetadataFetcher.fetchAndCacheItem("/report.pdf").blockingGet()
        val item = FileItem.fromRealm(null, "/report.pdf")
        assertEquals(5L, item.size)
        assertEquals(1_600_000_000_000, item.createdAt)
        assertEquals(1_700_000_000_000, item.modifiedAt)
        assertEquals(FileItem.IconType.EBOOK_ADOBE, item.iconType)
    }

    @Test
    fun logoutClearsRealmData() {
        env.put("/keep.txt", "k")
        env.list("/") { it.size == 1 }
        FileManager.instance.realm.use { assertEquals(2L, it.where(FileEntity::class.java).count()) }
        env.close()
        // close logs out, leaves no FileEntity rows and unprepares the manager, which makes
        // tearDown skip a second close.
        FileManager.instance.realm.use { assertEquals(0L, it.where(FileEntity::class.java).count()) }
        assertTrue(!FileManager.instance.isPrepared)
    }
}
