/*
 * Lists the parent folders of the app's storage: first the parent of each external files folder,
 * skipping null entries for unavailable volumes, then the parent of the internal files folder, and
 * logs the result.
 */
package com.evsatro.cloudikefiles.core.upload

import com.evsatro.cloudikefiles.cache.addNonNull
import com.evsatro.cloudikefiles.core.FileManager
import com.evsatro.logging.Logger

object AppDirsProvider : () -> List<String> {
    override fun invoke() = collectAppDirs()

    private fun collectAppDirs(): List<String> {
        val appDirs = mutableListOf<String>()
        appDirs.addAll(FileManager.appContext.getExternalFilesDirs(null).asList().mapNotNull { it?.parent })
        appDirs.addNonNull(FileManager.appContext.filesDir.parent)
        Logger.getDefaultLogger().info("FsUpLdrInt", "App dirs are: $appDirs")
        return appDirs
    }
}
