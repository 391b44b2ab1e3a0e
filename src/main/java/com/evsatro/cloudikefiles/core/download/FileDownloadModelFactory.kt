/*
 * Builds a list of the app's data directories on each read of appDirs and logs it. It takes the
 * parents of the external files dirs first, dropping null entries and entries without a parent,
 * then adds the parent of the internal files dir. invoke returns that same freshly built list.
 */
package com.evsatro.cloudikefiles.core.download

import com.evsatro.cloudikefiles.cache.addNonNull
import com.evsatro.cloudikefiles.core.FileManager
import com.evsatro.logging.Logger

private object FileDownloadModelFactory : Function0<List<String>> {
    override fun invoke() = appDirs

    val appDirs: List<String>
        get() {
            val dirs = ArrayList<String>()

            // parents of the app's external files dirs
            val externalFilesDirs = FileManager.appContext.getExternalFilesDirs(null)
                .filterNotNull()
                .mapNotNull { it.parent }
            dirs.addAll(externalFilesDirs)
            // parent of the internal files dir
            val internalFilesDir = FileManager.appContext.filesDir.parent
            dirs.addNonNull(internalFilesDir)

            Logger.getDefaultLogger().info("FsDnLdrInt", "App dirs are: $dirs")
            return dirs
        }
}
