/*
 * Extension helpers that classify a FileItem by icon type and locate its content on the device.
 * getFile tries the item's cachePath, then its localPath, and finally FileCache, and returns the
 * first file that exists. getUri turns that file into a content Uri through FilesHelper, falling
 * back to a Uri parsed from the absolute path.
 */
package com.evsatro.evsatro.ui.files.utils

import android.net.Uri
import com.BackendConfig
import com.evsatro.cloudikefiles.core.dto.FileItem
import java.io.File

fun FileItem.hasPublicHash(): Boolean = !publicHash.isNullOrEmpty()

fun FileItem.isImage(): Boolean = iconType == FileItem.IconType.IMAGE

fun FileItem.isVideo(): Boolean = iconType == FileItem.IconType.VIDEO

fun FileItem.isEbookAdobe(): Boolean = iconType == FileItem.IconType.EBOOK_ADOBE

// Public link built from the configured prefix and the item's public hash
fun FileItem.getPublicUrl(): String? {
    val prefix = BackendConfig.publicHashPrefix()
    // Items without a public hash get null rather than a bare prefix.
    return if (!hasPublicHash()) {
        null
    } else {
        prefix + publicHash
    }
}

fun FileItem.getUri(): Uri? {
    return with(FilesHelper) { getFile().toContentUri() }
        ?: getFile()?.let { Uri.parse(it.absolutePath) }
}

fun FileItem.getFile(): File? {
    return getCacheFile()
        ?: getLocalFile()
        ?: FileCache.getCachedFile(this)
}

private fun FileItem.getLocalFile(): File? {
    val localPath = localPath
    // Null or empty paths are skipped, and a path whose file no longer exists counts as absent.
    if (!localPath.isNullOrEmpty()) {
        val file = File(localPath)
        if (file.exists()) return file
    }
    return null
}

private fun FileItem.getCacheFile(): File? {
    val cachePath = cachePath
    if (!cachePath.isNullOrEmpty()) {
        val file = File(cachePath)
        if (file.exists()) return file
    }
    return null
}
