/*
 * Drives the Files tab through adding device media into an open cloud folder, then checks what the
 * store received. Three files are registered with the test media store. The add sheet's scan row
 * opens the media grid, where two cells are picked and confirmed, and the store is then queried by
 * path for each file.
 */
package com.evsatro.evsatro.ui

import android.Manifest
import android.os.Environment
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.evsatro.cloudikephotos.TestMediaStore
import com.evsatro.evsatro.StartTestApp
import com.vestel.cloud.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.io.File

@Config(application = StartTestApp::class, instrumentedPackages = ["com.evsatro.evsatro.filesgallery"])
class FilesGalleryTest : FilesTabBase() {
    /** The add sheet's gallery row lists the device's media newest first; the picked ones go up into the open folder. */
    @Test
    fun uploadsPickedGalleryMediaIntoTheCurrentFolder() {
        val media = TestMediaStore.install()
        val camera = File(Environment.getExternalStorageDirectory(), "DCIM/Camera").apply { mkdirs() }
        // Each file's text is its own name, so the uploaded bytes show which file arrived. The
        // third value passed to put rises by one in list order, which makes clip.mp4 the newest
        // and old.jpg the oldest.
        for ((i, name) in listOf("old.jpg", "beach.jpg", "clip.mp4").withIndex()) {
            media.put(File(camera, name).apply { writeText(name) }, if (name.endsWith("mp4")) "video/mp4" else "image/jpeg", 1_700_000_000_000 + i)
        }
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE)
        put("/trip")
        val activity = openTab(4)
        activity.awaitRows("trip")
        activity.openFolder("trip")
        activity.findViewById<View>(R.id.filesFab).performClick()
        activity.sheetRow("FilesFabActionSheet", R.id.scan)
        activity.awaitDestination(R.id.fragment_add_media)
        val grid = { activity.findViewById<RecyclerView>(R.id.recycler_view) }
        settle { grid()?.childCount == 3 }
        // With the newest first, cell 0 is clip.mp4 and cell 1 is beach.jpg, so old.jpg is the one
        // left unpicked.
        grid().getChildAt(0).performClick()
        grid().getChildAt(1).performClick()
        activity.findViewById<View>(R.id.toolbar_confirm).performClick()
        settle { store.get(account.id, "/trip/beach.jpg") != null && store.get(account.id, "/trip/clip.mp4") != null }
        assertEquals(listOf("clip.mp4", "beach.jpg"), listOf("/trip/clip.mp4", "/trip/beach.jpg").map { String(store.get(account.id, it).data) })
        assertNull(store.get(account.id, "/trip/old.jpg"))
        activity.awaitDestination(R.id.fragment_files_home)
    }
}
