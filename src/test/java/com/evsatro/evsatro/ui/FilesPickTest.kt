/*
 * Runs the Files tab through hand-offs with other apps, each class in its own sandbox. One class
 * cancels an upload and a download from their list rows, another returns a picked cloud file to an
 * ACTION_GET_CONTENT caller, and a third opens a PDF that an ACTION_VIEW intent brings in. The
 * first two reuse FilesTabBase's server, account and row helpers, while the PDF class builds
 * PdfActivity directly under the Robolectric runner.
 */
package com.evsatro.evsatro.ui

import android.app.Activity
import android.content.Intent
import android.view.View
import androidx.appcompat.app.AlertDialog
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.evsatro.evsatro.StartTestApp
import com.evsatro.evsatro.ui.files.open.pdf.PdfActivity
import com.evsatro.evsatro.ui.files.open.pdf.PdfPageAdapter
import com.evsatro.evsatro.ui.files.utils.FilesHelper
import com.evsatro.cloudikefiles.core.FileManager
import com.evsatro.cloudikefiles.core.entity.FileDownloadModel
import com.vestel.cloud.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import java.io.File

// Each in a sandbox of its own: the app keeps the first App's context (and its folders) for the sandbox

@Config(application = StartTestApp::class, instrumentedPackages = ["com.evsatro.evsatro.filescancel"])
class FilesCancelTest : FilesTabBase() {
    @Test
    fun cancelsAnUploadAndADownloadFromTheirRows() {
        // 25 * 1024 * 1024 is 26,214,400 bytes, for the cloud file here and for the local file
        // below, so each transfer can still be under way when its cancel is tapped.
        put("/in"); store.put(account.id, "/in/movie.mp4", false, ByteArray(25 * 1024 * 1024))
        val activity = openTab(4)
        activity.awaitRows("in")
        activity.openFolder("in")
        activity.awaitRows("movie.mp4")
        val big = File(activity.cacheDir, "huge.bin").apply { writeBytes(ByteArray(25 * 1024 * 1024)) }
        activity.findViewById<View>(R.id.filesFab).performClick()
        activity.sheetRow("FilesFabActionSheet", R.id.upload)
        val pick = shadowOf(activity).nextStartedActivityForResult
        // The picker result hands back a content URI for the local file, and the upload into the
        // open folder starts from it.
        shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK, Intent().setData(with(FilesHelper) { big.toContentUri() }))
        activity.cancelOn("huge.bin")
        settle { "huge.bin" !in activity.rows() }
        // A cancelled upload must leave nothing at its cloud path.
        assertNull(store.get(account.id, "/in/huge.bin"))

        // a download in progress, slow enough to be still running when cancelled: a large file being made available offline
        store.downloadRate = 1L shl 20
        activity.moreOn("movie.mp4"); activity.sheetRow("FilesActionSheet", R.id.menu_offline)
        activity.cancelOn("movie.mp4")
        // Looks up the download record by its cloud path in the Realm. A missing record counts as
        // not cancelled, and use closes the Realm instance after each check.
        val cancelled = { FileManager.instance.realm.use { it.where(FileDownloadModel::class.java).equalTo("sourcePath", "/in/movie.mp4").findFirst()?.isCancelled == true } }
        settle(cancelled)
        assertTrue(cancelled())
    }

    /**
     * Returns the named row's action icon, or null while no such row is laid out or its icon is
     * hidden, so a non-null result means the icon can be tapped.
     */
    private fun NavActivity.transfer(name: String): View? {
        val rv = findViewById<RecyclerView>(R.id.filesList)
        return (0 until rv.childCount).map { rv.getChildAt(it) }.firstOrNull { it.findViewById<TextView>(R.id.text_name).text == name }
            ?.findViewById<View>(R.id.icon_file_action)?.takeIf { it.visibility == View.VISIBLE }
    }

    /**
     * Waits for the icon, taps it, and then confirms the dialog that follows with its positive
     * button.
     */
    private fun NavActivity.cancelOn(name: String) {
        settle { transfer(name) != null }
        transfer(name)!!.performClick()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
    }
}

@Config(application = StartTestApp::class, instrumentedPackages = ["com.evsatro.evsatro.filespick"])
class FilesPickTest : FilesTabBase() {
    @Test
    fun picksACloudFileForAnotherApp() {
        put("/docs"); put("/docs/a.txt", "picked")
        // The pick opens the file selection screen; a folder is tapped to enter it and a file to
        // select it.
        val activity = openTab(1, Intent(Intent.ACTION_GET_CONTENT).setType("*/*"))
        activity.awaitDestination(R.id.fragment_select_files)
        activity.tapRow("docs")
        activity.awaitRows("a.txt")
        activity.tapRow("a.txt")
        activity.findViewById<View>(R.id.confirm_button).performClick()
        // Confirming finishes the activity with a result whose URI must be readable through this
        // app's content resolver and give the file's text.
        settle { activity.isFinishing }
        assertEquals(Activity.RESULT_OK, shadowOf(activity).resultCode)
        val uri = shadowOf(activity).resultIntent.data!!
        assertEquals("picked", activity.contentResolver.openInputStream(uri)!!.reader().readText())
        // with Files the last tab, the pick opens the same screen
        openTab(4, Intent(Intent.ACTION_GET_CONTENT).setType("*/*")).awaitDestination(R.id.fragment_select_files)
    }
}

@RunWith(RobolectricTestRunner::class)
@Config(application = StartTestApp::class, instrumentedPackages = ["com.evsatro.evsatro.filespdf"])
class FilesPdfInTest {
    @Test
    fun opensAPdfThatAnotherAppHandsOver() {
        val app = RuntimeEnvironment.getApplication()
        val pdf = File(app.cacheDir, "given.pdf").apply { writeText("%PDF-1.4") }
        val view = Intent(Intent.ACTION_VIEW).setDataAndType(with(FilesHelper) { pdf.toContentUri() }, "application/pdf")
        // single() fails the test unless exactly one activity resolves the view intent, and that
        // activity must be PdfActivity.
        val target = app.packageManager.queryIntentActivities(view, 0).single().activityInfo
        assertEquals(PdfActivity::class.java.name, target.name)
        val activity = Robolectric.buildActivity(PdfActivity::class.java, view).setup().get()
        // the viewer reads a copy of the document; the platform's PdfRenderer has no native part
        // under Robolectric, so its pages can't be drawn here
        assertTrue(activity.findViewById<RecyclerView>(R.id.vPdfView).adapter is PdfPageAdapter)
        // The copy is found as any other cache file whose text matches the given PDF.
        assertTrue(app.cacheDir.listFiles()!!.any { it.isFile && it != pdf && it.readText() == "%PDF-1.4" })
    }
}
