/*
 * Finds an earlier stored copy of a file item under the user data directory, at key/name. The key
 * joins the MD5 of the item's path with its modification time. A copy whose length differs from
 * the item's size is logged and treated as absent.
 */
package com.evsatro.evsatro.ui.files.utils

import com.evsatro.evsatro.tool.LogUtils
import com.evsatro.evsatro.tool.MiscUtils
import com.evsatro.evsatro.work.ConnectionManager
import com.evsatro.cloudikefiles.core.dto.FileItem
import java.io.File

class FileCache {
    companion object {
        fun getCachedFile(fileItem: FileItem): File? {
            val userDataDir = ConnectionManager.getUserDataDir()
            val key = buildCacheKey(fileItem)
            val file = File(userDataDir, "$key/${fileItem.name}")
            if (file.exists()) {
                // For example, a stored length of 1000 against a reported size of 1200 returns
                // null.
                if (file.length() != fileItem.size) {
                    LogUtils.logError(
                        "FilesCache",
                        "getCachedFile> size changed: cached= ${file.length()}, current= ${fileItem.size}"
                    )
                    return null
                }
                return file
            }
            return null
        }

        private fun buildCacheKey(item: FileItem): String {
            return MiscUtils.md5(item.path) + "_" + item.modifiedAt
        }
    }
}
