package com.evsatro.cloudikefiles

import android.os.Looper
import com.backendstub.BackendServer
import com.backendstub.FileRoutes
import com.backendstub.FileStore
import com.evsatro.cloudikefiles.core.FileManager
import com.evsatro.cloudikefiles.core.dto.FileItem
import com.evsatro.cloudikefiles.core.filebrowser.FileTreeBrowser
import com.evsatro.logging.Logger
import io.realm.Realm
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowStatFs

/** Starts the backend stand-in and joins FileManager to it the way App and FilesHelper do. */
class FilesTestEnv {
    val server = BackendServer().apply { start() }
    val store: FileStore = FileRoutes.store(server)
    val account = server.state.account("files@example.org")
    val token: String = server.state.openSession(account)

    init {
        val app = RuntimeEnvironment.getApplication()
        // a device with room to spare: 64 GB volumes, 48 GB free
        for (dir in listOf(app.cacheDir, app.filesDir, app.getExternalFilesDir(null)!!)) {
            ShadowStatFs.registerStats(dir, 16_000_000, 12_000_000, 12_000_000)
        }
        Logger.init(app, null)
        Realm.init(app)
        FileManager.initialize(app)
        FileManager.instance.prepare(server.url() + "/", token, account.id.toString(), "test-agent", "device-1")
    }

    /** A node made on the server side, as another client would. */
    fun put(path: String, data: String? = null) =
        store.put(account.id, path, data == null, data?.toByteArray())

    /** Refreshes a folder from the server and waits for the listing to match. */
    fun list(dir: String, sort: FileTreeBrowser.Sort = FileTreeBrowser.Sort.NAME_ASC_DIR_FIRST,
             until: (List<FileItem>) -> Boolean = { true }): List<FileItem> {
        var last: List<FileItem>? = null
        val d = FileManager.browser.listDirectory(dir, sort).subscribe { last = it }
        try {
            val end = System.currentTimeMillis() + 10_000
            while (System.currentTimeMillis() < end) {
                // a fetch still running from before a server change is shared, so ask again
                FileManager.browser.fetchDirectory(dir).blockingAwait()
                shadowOf(Looper.getMainLooper()).idle()
                last?.let { if (until(it)) return it }
                Thread.sleep(20)
            }
            throw AssertionError("listing of $dir never matched: $last")
        } finally {
            d.dispose()
        }
    }

    fun item(dir: String, name: String) = list(dir) { l -> l.any { it.name == name } }.first { it.name == name }

    fun close() {
        FileManager.instance.logout().blockingAwait()
        server.shutdown()
        // Logger keeps its first init for the whole sandbox; undo it so later test classes start afresh
        for (name in listOf("initialized", "appContext", "loggers")) {
            Logger::class.java.getDeclaredField(name).apply { isAccessible = true }.set(null, if (name == "initialized") false else null)
        }
    }
}
