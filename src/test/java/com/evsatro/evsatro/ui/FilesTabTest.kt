/*
 * Sets up and drives the Files tab of NavActivity against a BackendServer holding one account's
 * folder tree. Before each test, FilesTabBase starts the server, points the app at it, stores a
 * session for the account and clears a per-sandbox cache. After each test it logs out and stops
 * the server. Its extension helpers read list rows, wait for and tap rows, sheets and dialogs, and
 * reach the nested navigation controller. The test classes seed the store with put, act through
 * the UI, then check both the rows shown and the store's paths and bytes.
 */
package com.evsatro.evsatro.ui

import android.content.Intent
import android.app.Activity
import android.content.ComponentName
import android.content.IntentFilter
import android.net.Uri
import android.widget.EditText
import android.widget.ImageView
import androidx.appcompat.app.AlertDialog
import androidx.core.content.FileProvider
import androidx.fragment.app.DialogFragment
import org.junit.Assert.assertNull
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.robolectric.RuntimeEnvironment
import java.io.File
import android.view.View
import android.widget.TextView
import androidx.navigation.fragment.NavHostFragment
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.BackendConfig
import com.backendstub.BackendServer
import com.backendstub.FileRoutes
import com.evsatro.evsatro.StartTestApp
import com.evsatro.cloudikefiles.core.FileManager
import com.evsatro.cloudikefiles.FileTransferTest
import android.content.pm.ProviderInfo
import android.provider.DocumentsContract
import org.robolectric.Robolectric
import java.util.concurrent.TimeUnit
import com.evsatro.evsatro.ui.files.utils.FilesHelper
import com.evsatro.evsatro.work.PreferencesStore
import com.vestel.cloud.R
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowStatFs

/** The Files tab of NavActivity against the backend stand-in's folder tree. */
@RunWith(RobolectricTestRunner::class)
abstract class FilesTabBase {
    /**
     * JUnit makes a new instance for each test, so every test has its own server, store and
     * account.
     */
    protected val server = BackendServer()
    protected val store = FileRoutes.store(server)
    protected val account = server.state.account("files@example.test")

    @Before
    fun setUp() {
        // The server is started before its url() is published through BackendConfig.SETTING, and
        // the session token and user id are stored before the upload is started.
        server.start()
        System.setProperty(BackendConfig.SETTING, server.url())
        PreferencesStore.setAuthToken(server.state.openSession(account))
        PreferencesStore.setProfileUserId(account.id)
        // Each of the three app folders below is registered with 16,000,000 blocks, of which
        // 12,000,000 are free and available.
        val app = org.robolectric.RuntimeEnvironment.getApplication()
        // a device with room to spare
        for (dir in listOf(app.cacheDir, app.filesDir, app.getExternalFilesDir(null)!!)) ShadowStatFs.registerStats(dir, 16_000_000, 12_000_000, 12_000_000)
        // FileProvider keeps the first test's folders for the whole sandbox; each test has new ones
        (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as HashMap<*, *>).clear()
        // The FileProvider map above is private and static, hence the reflection. The configured
        // upload is started last, once the session and cache are in place.
        FilesHelper.startConfiguredUpload()
    }

    @After
    fun tearDown() {
        // as on logging out: the transfers stop and the queues are cleared, so the next test's
        // managers (same sandbox, same stores) don't find this test's rows
        FileManager.instance.logout().blockingAwait(20, TimeUnit.SECONDS)
        // The server is shut down only after logout, and the property is cleared so no later test
        // reads this server's URL.
        server.shutdown()
        System.clearProperty(BackendConfig.SETTING)
    }

    /**
     * A null data makes a folder with no bytes, and text is stored as its UTF-8 bytes;
     * put("/docs") makes a folder, put("/docs/a.txt", "a") a one-byte file.
     */
    protected fun put(path: String, data: String? = null) = store.put(account.id, path, data == null, data?.toByteArray())

    /**
     * Reads the names of the rows now laid out in the given list, in screen order. A row's
     * text_name is used when it has one; otherwise the row itself is read as a TextView, as in the
     * folderPathList breadcrumbs. A list that is not on screen gives an empty list.
     */
    protected fun NavActivity.rows(list: Int = R.id.filesList) = findViewById<RecyclerView?>(list)?.let { rv ->
        (0 until rv.childCount).map { rv.getChildAt(it).findViewById<TextView>(R.id.text_name)?.text?.toString() ?: (rv.getChildAt(it) as TextView).text.toString() }
    } ?: emptyList()

    /**
     * The match is exact and ordered, so it checks sorting as well, and the assert puts both lists
     * in the failure message.
     */
    protected fun NavActivity.awaitRows(vararg names: String): List<String> {
        settle { rows() == names.toList() }
        assertEquals(names.toList(), rows())
        return rows()
    }

    /**
     * Only the first row with exactly that name is tapped, through its layout_clickable view, and
     * first() throws if none matches.
     */
    protected fun NavActivity.tapRow(name: String) {
        settle { name in rows() }
        val rv = findViewById<RecyclerView>(R.id.filesList)
        (0 until rv.childCount).map { rv.getChildAt(it) }
            .first { it.findViewById<TextView>(R.id.text_name).text == name }
            .findViewById<View>(R.id.layout_clickable).performClick()
    }


    /**
     * The files nav host sits two fragments deep: the activity's primary navigation fragment, then
     * that fragment's child primary navigation fragment, whose children hold files_nav_host. A
     * missing level throws.
     */
    protected fun NavActivity.filesNav() = (supportFragmentManager.primaryNavigationFragment!!.childFragmentManager.primaryNavigationFragment!!
        .childFragmentManager.findFragmentById(R.id.files_nav_host) as NavHostFragment).navController

    /**
     * Entry names are compared so that a failure shows destination names rather than numeric ids.
     */
    protected fun NavActivity.awaitDestination(id: Int) {
        settle { filesNav().currentDestination?.id == id }
        assertEquals(resources.getResourceEntryName(id), resources.getResourceEntryName(filesNav().currentDestination!!.id))
    }


    /**
     * Waits for the sheet with that tag to show the row and taps it. It then waits until the
     * sheet's fragment is gone, so a following call with the same tag does not find the closing
     * sheet.
     */
    protected fun NavActivity.sheetRow(tag: String, row: Int) {
        settle { (supportFragmentManager.findFragmentByTag(tag) as? DialogFragment)?.dialog?.findViewById<View>(row) != null }
        (supportFragmentManager.findFragmentByTag(tag) as DialogFragment).dialog!!.findViewById<View>(row).performClick()
        settle { supportFragmentManager.findFragmentByTag(tag) == null }
    }

    /**
     * The dialog must already be showing, and it must have an input field; otherwise the !!
     * throws.
     */
    protected fun typeAndConfirm(text: String) {
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        dialog.findViewById<EditText>(R.id.input)!!.setText(text)
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
    }

    /**
     * The toolbar title naming the folder shows the folder screen is open, not just that the row
     * was tapped.
     */
    protected fun NavActivity.openFolder(name: String) {
        tapRow(name)
        settle { findViewById<TextView>(R.id.toolbar_title)?.text == name }
    }


    /** The row's "more" button, shown once no transfer of the file is under way or left unfinalized. */
    protected fun NavActivity.awaitMore(name: String): View {
        // the list is looked up each time: the one shown at first may be the screen just left
        val more = { findViewById<RecyclerView>(R.id.filesList).let { rv -> (0 until rv.childCount).map { rv.getChildAt(it) } }
            .firstOrNull { it.findViewById<TextView>(R.id.text_name).text == name }?.findViewById<View>(R.id.button_more) }
        settle { more()?.visibility == View.VISIBLE }
        // The name is the assertion message, so a failure tells which row never showed its button.
        assertEquals(name, View.VISIBLE, more()?.visibility)
        return more()!!
    }

    protected fun NavActivity.moreOn(name: String) {
        awaitMore(name).performClick()
    }

    /** The next intent this screen hands to another app, through the chooser. */
    protected fun NavActivity.awaitShared(): Intent {
        // peek leaves the started intent queued, and nextStartedActivity then takes it. The inner
        // intent is read from the chooser's EXTRA_INTENT.
        settle { shadowOf(this).peekNextStartedActivity() != null }
        return shadowOf(this).nextStartedActivity.getParcelableExtra(Intent.EXTRA_INTENT)!!
    }
}

@Config(application = StartTestApp::class, instrumentedPackages = ["com.evsatro.evsatro.filestab"])
class FilesTabTest : FilesTabBase() {
    @Test
    fun browsesFoldersWithBreadcrumbsSortsAndRefreshes() {
        // Rows show folders first, then files. At first the files sort by name, so in /docs the
        // order is sub, a.txt (1 byte), b.txt (3 bytes).
        put("/docs"); put("/docs/sub"); put("/docs/sub/d.txt", "d"); put("/docs/a.txt", "a"); put("/docs/b.txt", "bbb"); put("/z.txt", "z")
        val activity = openTab(4)
        activity.awaitRows("docs", "z.txt")
        activity.tapRow("docs")
        activity.awaitRows("sub", "a.txt", "b.txt")
        activity.tapRow("sub")
        activity.awaitRows("d.txt")
        // Inside /docs/sub the breadcrumbs show the ancestors Files and docs, and tapping the
        // second crumb goes back to docs.
        assertEquals(listOf("Files", "docs"), activity.rows(R.id.folderPathList))
        val crumbs = activity.findViewById<RecyclerView>(R.id.folderPathList)
        crumbs.getChildAt(1).performClick()
        activity.awaitRows("sub", "a.txt", "b.txt")

        activity.findViewById<View>(R.id.sortButton).performClick()
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.sortSize).performClick()
        // The size choice is saved as sorting type 2, which puts b.txt (3 bytes) ahead of a.txt (1
        // byte): largest first, with the folder still on top.
        assertEquals(2, PreferencesStore.filesSortingType)
        activity.awaitRows("sub", "b.txt", "a.txt")
        put("/docs/big.txt", "bigger")
        // setRefreshing does not call the refresh listener, so the listener is read from the
        // private mListener field and called directly, as a pull would.
        val refresh = activity.findViewById<SwipeRefreshLayout>(R.id.refreshLayout).let {
            SwipeRefreshLayout::class.java.getDeclaredField("mListener").apply { isAccessible = true }.get(it) as SwipeRefreshLayout.OnRefreshListener
        }
        // a pull while the sort's fetch is still running shares it, so pull until the change shows
        settle { refresh.onRefresh(); activity.rows().size == 4 }
        // big.txt, at 6 bytes, leads the files once it is listed.
        activity.awaitRows("sub", "big.txt", "b.txt", "a.txt")
    }

    @Test
    fun opensAnImageInTheViewerAPdfInThePdfViewerAndOffersOtherFilesToOtherApps() {
        put("/p.jpg", "jpeg"); put("/doc.pdf", "%PDF-1.4"); put("/notes.txt", "notes")
        val activity = openTab(4)
        activity.awaitRows("doc.pdf", "notes.txt", "p.jpg")
        activity.tapRow("p.jpg")
        activity.awaitDestination(R.id.fragment_files_media_preview)
        // the image shows from the preview link of the file's metadata
        val image = { activity.findViewById<ImageView?>(R.id.imageZoom)?.drawable }
        // An error view also ends the wait, so a failed preview reaches the null check below with
        // no image.
        settle { image() != null || activity.findViewById<View?>(R.id.previewError)?.isShown == true }
        assertNotNull(image())
        activity.findViewById<View>(R.id.backButton).performClick()
        activity.awaitRows("doc.pdf", "notes.txt", "p.jpg")
        activity.tapRow("doc.pdf")
        activity.awaitDestination(R.id.fragment_pdf_viewer)
        // The pdf viewer is left by popping the files back stack directly.
        activity.filesNav().popBackStack()
        activity.awaitRows("doc.pdf", "notes.txt", "p.jpg")
        activity.tapRow("notes.txt")
        activity.awaitDestination(R.id.fragment_open_with)
        activity.findViewById<View>(R.id.openButton).performClick()
        // notes.txt is handed over with ACTION_VIEW and a content URI that is readable through
        // this app's resolver.
        val view = shadowOf(activity).nextStartedActivityForResult.intent
        assertEquals(Intent.ACTION_VIEW, view.action)
        assertEquals("notes", activity.contentResolver.openInputStream(view.data!!)!!.reader().readText())
    }

    @Test
    fun actsOnFilesFromTheirSheet() {
        val other = ComponentName("other.app", "other.app.Share")
        // Registers an activity in another package that takes ACTION_SEND of any type, so send
        // intents resolve to a target.
        shadowOf(RuntimeEnvironment.getApplication().packageManager).apply {
            addActivityIfNotPresent(other)
            addIntentFilterForActivity(other, IntentFilter(Intent.ACTION_SEND).apply { addDataType("*/*") })
        }
        put("/dest"); put("/a.txt", "a"); put("/b.txt", "bb")
        val activity = openTab(4)
        activity.awaitRows("dest", "a.txt", "b.txt")
        // The menu_save_to_device row, answered with c.txt, leaves the file under the new name:
        // a.txt drops from the list and /c.txt holds a's bytes.
        activity.moreOn("a.txt"); activity.sheetRow("FilesActionSheet", R.id.menu_save_to_device); typeAndConfirm("c.txt")
        activity.awaitRows("dest", "b.txt", "c.txt")
        assertEquals("a", String(store.get(account.id, "/c.txt").data))

        activity.moreOn("c.txt"); activity.sheetRow("FilesActionSheet", R.id.menu_open)
        // menu_open shares a link as text, ending in the file's publicHash in the store.
        val link = activity.awaitShared().getStringExtra(Intent.EXTRA_TEXT)!!
        assertTrue(link, link.endsWith(store.get(account.id, "/c.txt").publicHash))
        val rv = activity.findViewById<RecyclerView>(R.id.filesList)
        // the sheet offers removal once the listing carries the link
        settle { (0 until rv.childCount).any { rv.getChildAt(it).findViewById<View>(R.id.icon_shared).visibility == View.VISIBLE } }
        // After the shared icon shows, menu_rename clears the file's publicHash.
        activity.moreOn("c.txt"); activity.sheetRow("FilesActionSheet", R.id.menu_rename)
        settle { store.get(account.id, "/c.txt").publicHash == null }
        assertNull(store.get(account.id, "/c.txt").publicHash)

        activity.moreOn("c.txt"); activity.sheetRow("FilesActionSheet", R.id.menu_duplicate)
        // menu_duplicate sends the file itself as EXTRA_STREAM, which reads back as its text.
        val sent = activity.awaitShared().getParcelableExtra<Uri>(Intent.EXTRA_STREAM)!!
        assertEquals("a", activity.contentResolver.openInputStream(sent)!!.reader().readText())

        // menu_copy goes to the Copy to screen. Once the breadcrumbs show Files and dest, the
        // confirm copies b.txt there with the same bytes.
        activity.moreOn("b.txt"); activity.sheetRow("FilesActionSheet", R.id.menu_copy)
        activity.awaitDestination(R.id.fragment_copy_to)
        assertEquals("Copy to", activity.findViewById<TextView>(R.id.toolbar_title).text.toString())
        activity.tapRow("dest")
        settle { activity.rows(R.id.folderPathList) == listOf("Files", "dest") }
        activity.findViewById<View>(R.id.confirm_button).performClick()
        settle { store.get(account.id, "/dest/b.txt") != null }
        assertEquals("bb", String(store.get(account.id, "/dest/b.txt").data))

        activity.awaitDestination(R.id.fragment_files_home)
        activity.moreOn("b.txt"); activity.sheetRow("FilesActionSheet", R.id.menu_info)
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        activity.awaitRows("dest", "c.txt")
        assertNull(store.get(account.id, "/b.txt"))
    }

    @Test
    fun movesSavesToTheDeviceAndKeepsAFileOffline() {
        put("/dest"); put("/a.txt", "a"); put("/b.txt", "bb")
        val activity = openTab(4)
        activity.awaitRows("dest", "a.txt", "b.txt")
        // menu_move goes to the Move to screen; confirming in dest removes /b.txt and places it
        // under /dest with its bytes.
        activity.moreOn("b.txt"); activity.sheetRow("FilesActionSheet", R.id.menu_move)
        activity.awaitDestination(R.id.fragment_move_to)
        assertEquals("Move to", activity.findViewById<TextView>(R.id.toolbar_title).text.toString())
        activity.tapRow("dest")
        settle { activity.rows(R.id.folderPathList) == listOf("Files", "dest") }
        activity.findViewById<View>(R.id.confirm_button).performClick()
        settle { store.get(account.id, "/b.txt") == null }
        assertEquals("bb", String(store.get(account.id, "/dest/b.txt").data))

        // the row that reads "save to device" asks for a folder and downloads into it
        Robolectric.buildContentProvider(FileTransferTest.DocTree::class.java).create(ProviderInfo().apply {
            authority = "test.tree"; exported = true; grantUriPermissions = true
            readPermission = android.Manifest.permission.MANAGE_DOCUMENTS; writePermission = readPermission
        })
        activity.awaitDestination(R.id.fragment_files_home)
        // The DocTree provider above serves the authority test.tree and needs MANAGE_DOCUMENTS to
        // read and write. Here menu_delete starts a folder pick, and returning the tree's root URI
        // routes the download into filesDir/tree, where a.txt must be one byte long.
        activity.moreOn("a.txt"); activity.sheetRow("FilesActionSheet", R.id.menu_delete)
        val pick = shadowOf(activity).nextStartedActivityForResult
        shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK, Intent().setData(DocumentsContract.buildTreeDocumentUri("test.tree", "root")))
        val saved = File(activity.filesDir, "tree/a.txt")
        settle { saved.length() == 1L }
        assertEquals("a", saved.readText())

        activity.moreOn("a.txt"); activity.sheetRow("FilesActionSheet", R.id.menu_offline)
        settle { FileManager.offlineManager.isOffline("/a.txt") }
        assertTrue(FileManager.offlineManager.isOffline("/a.txt"))
        // once kept, the same row takes it out of offline again
        val rv = activity.findViewById<RecyclerView>(R.id.filesList)
        // kept tells whether any laid-out row shows the offline icon; the second tap must clear
        // both the manager's record and that icon.
        val kept = { (0 until rv.childCount).any { rv.getChildAt(it).findViewById<View>(R.id.icon_offline).visibility == View.VISIBLE } }
        settle(kept)
        activity.moreOn("a.txt"); activity.sheetRow("FilesActionSheet", R.id.menu_offline)
        settle { !FileManager.offlineManager.isOffline("/a.txt") && !kept() }
        assertFalse(FileManager.offlineManager.isOffline("/a.txt"))
    }
}

// Sandboxes of their own: the app's managers that outlive a test keep its stand-in's URL
@Config(application = StartTestApp::class, instrumentedPackages = ["com.evsatro.evsatro.filesupload"])
class FilesUploadTest : FilesTabBase() {
    @Test
    fun uploadsPickedDocumentsAndCreatesAFolderIntoTheCurrentFolder() {
        // The files land in /docs, the folder open when each action runs.
        put("/docs"); put("/docs/old.txt", "old")
        val activity = openTab(4)
        activity.awaitRows("docs")
        activity.openFolder("docs")
        activity.awaitRows("old.txt")
        val picked = File(activity.cacheDir, "picked.txt").apply { writeText("picked") }
        activity.findViewById<View>(R.id.filesFab).performClick()
        activity.sheetRow("FilesFabActionSheet", R.id.upload)
        val pick = shadowOf(activity).nextStartedActivityForResult
        // The upload row asks for documents with ACTION_OPEN_DOCUMENT, and the returned content
        // URI is uploaded as picked.txt.
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, pick.intent.action)
        shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK, Intent().setData(with(FilesHelper) { picked.toContentUri() }))
        settle { store.get(account.id, "/docs/picked.txt") != null }
        assertEquals("picked", String(store.get(account.id, "/docs/picked.txt").data))
        activity.awaitMore("picked.txt")

        activity.findViewById<View>(R.id.filesFab).performClick()
        activity.sheetRow("FilesFabActionSheet", R.id.createFolder)
        typeAndConfirm("work")
        // The new folder work lists first, ahead of the files sorted by name.
        settle { store.get(account.id, "/docs/work")?.folder == true }
        activity.awaitRows("work", "old.txt", "picked.txt")
    }

}

@Config(application = StartTestApp::class, instrumentedPackages = ["com.evsatro.evsatro.filesshare"])
class FilesShareInTest : FilesTabBase() {
    @Test
    fun savesWhatAnotherAppSharesIntoTheChosenFolder() {
        put("/inbox")
        val shared = File(RuntimeEnvironment.getApplication().cacheDir, "shared.txt").apply { writeText("shared") }
        // ACTION_SEND carries one content URI in EXTRA_STREAM, and the confirm uploads it into the
        // folder the breadcrumbs show.
        val send = Intent(Intent.ACTION_SEND).putExtra(Intent.EXTRA_STREAM, with(FilesHelper) { shared.toContentUri() })
        val activity = openTab(1, send)
        activity.awaitDestination(R.id.fragment_upload_to)
        activity.awaitRows("inbox")
        activity.tapRow("inbox")
        settle { activity.rows(R.id.folderPathList) == listOf("Files", "inbox") }
        activity.findViewById<View>(R.id.confirm_button).performClick()
        settle { store.get(account.id, "/inbox/shared.txt") != null }
        assertEquals("shared", String(store.get(account.id, "/inbox/shared.txt").data))
        // with Files the last tab, the share opens the same screen
        openTab(4, send).awaitDestination(R.id.fragment_upload_to)
    }
}

@Config(application = StartTestApp::class, instrumentedPackages = ["com.evsatro.evsatro.filesconflict"])
class FilesShareConflictTest : FilesTabBase() {
    @Test
    fun aSharedNameThatIsThereAlreadyKeepsTheOldFileOnYesAndReplacesItOnNo() {
        put("/inbox"); put("/inbox/a.txt", "old")
        // Each call writes "new" into local files of the given names and shares them all into
        // /inbox with ACTION_SEND_MULTIPLE. It presses the given button and returns the question's
        // text. Waiting for a.txt among the rows ensures the inbox listing is loaded before the
        // confirm.
        fun share(vararg names: String, answer: Int): String {
            val uris = names.map { with(FilesHelper) { File(RuntimeEnvironment.getApplication().cacheDir, it).apply { writeText("new") }.toContentUri() } }
            val activity = openTab(1, Intent(Intent.ACTION_SEND_MULTIPLE).putParcelableArrayListExtra(Intent.EXTRA_STREAM, ArrayList(uris)))
            activity.awaitDestination(R.id.fragment_upload_to)
            activity.tapRow("inbox")
            settle { activity.rows(R.id.folderPathList) == listOf("Files", "inbox") && "a.txt" in activity.rows() }
            activity.findViewById<View>(R.id.confirm_button).performClick()
            val asked = ShadowDialog.getLatestDialog() as AlertDialog
            return asked.findViewById<TextView>(R.id.text)!!.text.toString().also { asked.getButton(answer).performClick() }
        }
        // Positive keeps /inbox/a.txt as old while b.txt, which has no clash, is uploaded;
        // negative then replaces a.txt with the new bytes.
        assertEquals("A file of this name already exists in this folder. Keep the existing one?", share("a.txt", "b.txt", answer = AlertDialog.BUTTON_POSITIVE))
        settle { store.get(account.id, "/inbox/b.txt") != null }
        assertEquals("old", String(store.get(account.id, "/inbox/a.txt").data))
        share("a.txt", answer = AlertDialog.BUTTON_NEGATIVE)
        settle { String(store.get(account.id, "/inbox/a.txt").data) == "new" }
        assertEquals("new", String(store.get(account.id, "/inbox/a.txt").data))
    }
}
