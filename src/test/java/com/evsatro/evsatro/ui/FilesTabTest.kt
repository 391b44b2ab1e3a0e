package com.evsatro.evsatro.ui

import android.content.Intent
import android.view.View
import android.widget.TextView
import androidx.navigation.fragment.NavHostFragment
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.BackendConfig
import com.backendstub.BackendServer
import com.backendstub.FileRoutes
import com.evsatro.evsatro.StartTestApp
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
@Config(application = StartTestApp::class, instrumentedPackages = ["com.evsatro.evsatro.filestab"])
class FilesTabTest {
    private val server = BackendServer()
    private val store = FileRoutes.store(server)
    private val account = server.state.account("files@example.test")

    @Before
    fun setUp() {
        server.start()
        System.setProperty(BackendConfig.SETTING, server.url())
        PreferencesStore.setAuthToken(server.state.openSession(account))
        PreferencesStore.setProfileUserId(account.id)
        val app = org.robolectric.RuntimeEnvironment.getApplication()
        // a device with room to spare
        for (dir in listOf(app.cacheDir, app.filesDir, app.getExternalFilesDir(null)!!)) ShadowStatFs.registerStats(dir, 16_000_000, 12_000_000, 12_000_000)
        FilesHelper.startConfiguredUpload()
    }

    @After
    fun tearDown() {
        server.shutdown()
        System.clearProperty(BackendConfig.SETTING)
    }

    private fun put(path: String, data: String? = null) = store.put(account.id, path, data == null, data?.toByteArray())

    private fun NavActivity.rows(list: Int = R.id.filesList) = findViewById<RecyclerView?>(list)?.let { rv ->
        (0 until rv.childCount).map { rv.getChildAt(it).findViewById<TextView>(R.id.text_name)?.text?.toString() ?: (rv.getChildAt(it) as TextView).text.toString() }
    } ?: emptyList()

    private fun NavActivity.awaitRows(vararg names: String): List<String> {
        settle { rows() == names.toList() }
        assertEquals(names.toList(), rows())
        return rows()
    }

    private fun NavActivity.tapRow(name: String) {
        val rv = findViewById<RecyclerView>(R.id.filesList)
        (0 until rv.childCount).map { rv.getChildAt(it) }
            .first { it.findViewById<TextView>(R.id.text_name).text == name }
            .findViewById<View>(R.id.layout_clickable).performClick()
    }

    @Test
    fun browsesFoldersWithBreadcrumbsSortsAndRefreshes() {
        put("/docs"); put("/docs/sub"); put("/docs/sub/d.txt", "d"); put("/docs/a.txt", "a"); put("/docs/b.txt", "bbb"); put("/z.txt", "z")
        val activity = openTab(4)
        activity.awaitRows("docs", "z.txt")
        activity.tapRow("docs")
        activity.awaitRows("sub", "a.txt", "b.txt")
        activity.tapRow("sub")
        activity.awaitRows("d.txt")
        assertEquals(listOf("Files", "docs"), activity.rows(R.id.folderPathList))
        val crumbs = activity.findViewById<RecyclerView>(R.id.folderPathList)
        crumbs.getChildAt(1).performClick()
        activity.awaitRows("sub", "a.txt", "b.txt")

        activity.findViewById<View>(R.id.sortButton).performClick()
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.sortSize).performClick()
        assertEquals(2, PreferencesStore.filesSortingType)
        activity.awaitRows("sub", "b.txt", "a.txt")
        put("/docs/big.txt", "bigger")
        val refresh = activity.findViewById<SwipeRefreshLayout>(R.id.refreshLayout).let {
            SwipeRefreshLayout::class.java.getDeclaredField("mListener").apply { isAccessible = true }.get(it) as SwipeRefreshLayout.OnRefreshListener
        }
        // a pull while the sort's fetch is still running shares it, so pull until the change shows
        settle { refresh.onRefresh(); activity.rows().size == 4 }
        activity.awaitRows("sub", "big.txt", "b.txt", "a.txt")
    }

    private fun NavActivity.filesNav() = (supportFragmentManager.primaryNavigationFragment!!.childFragmentManager.primaryNavigationFragment!!
        .childFragmentManager.findFragmentById(R.id.files_nav_host) as NavHostFragment).navController

    private fun NavActivity.awaitDestination(id: Int) {
        settle { filesNav().currentDestination?.id == id }
        assertEquals(resources.getResourceEntryName(id), resources.getResourceEntryName(filesNav().currentDestination!!.id))
    }

    @Test
    fun opensAnImageInTheViewerAPdfInThePdfViewerAndOffersOtherFilesToOtherApps() {
        put("/p.jpg", "jpeg"); put("/doc.pdf", "%PDF-1.4"); put("/notes.txt", "notes")
        val activity = openTab(4)
        activity.awaitRows("doc.pdf", "notes.txt", "p.jpg")
        activity.tapRow("p.jpg")
        activity.awaitDestination(R.id.fragment_files_media_preview)
        activity.filesNav().popBackStack()
        activity.awaitRows("doc.pdf", "notes.txt", "p.jpg")
        activity.tapRow("doc.pdf")
        activity.awaitDestination(R.id.fragment_pdf_viewer)
        activity.filesNav().popBackStack()
        activity.awaitRows("doc.pdf", "notes.txt", "p.jpg")
        activity.tapRow("notes.txt")
        activity.awaitDestination(R.id.fragment_open_with)
        activity.findViewById<View>(R.id.openButton).performClick()
        val view = shadowOf(activity).nextStartedActivityForResult.intent
        assertEquals(Intent.ACTION_VIEW, view.action)
        assertEquals("notes", activity.contentResolver.openInputStream(view.data!!)!!.reader().readText())
    }
}
