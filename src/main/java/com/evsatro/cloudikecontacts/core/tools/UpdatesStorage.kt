/*
 * Manages JSON work files kept under one subdirectory of the app's first external files directory.
 * prepareFile makes sure the subdirectory exists and returns a File, deleted if present, named
 * after the FileType for the caller to write. archiveDirectory moves the subdirectory's files into
 * a sibling "<dir>.last" folder, adding ".last" to each name, then removes the subdirectory. Every
 * path comes from buildPath and getStorageRoot, which read ContactManager.context.
 */
package com.evsatro.cloudikecontacts.core.tools

import androidx.core.content.ContextCompat

import com.evsatro.cloudikecontacts.core.ContactManager

import java.io.File
import java.io.IOException

object UpdatesStorage {
    enum class FileType(val fileName: String) {
        Download("download.json"), Update("update.json");
    }

    fun prepareFile(type: FileType, dirName: String): File {
        File(buildPath(true, dirName)).mkdirs()
        resetFile(type, dirName).also {
            if (it.exists()) it.delete()
            return it
        }
    }

    fun archiveDirectory(dirName: String) {
        File(buildPath(true, dirName)).also { curDir ->
            if (!curDir.exists()) {
                return
            }
            File(buildPath(true, "$dirName.last")).also {
                // Deleting first only succeeds on an empty or missing folder. Because copyTo uses
                // overwrite = true, files of the same name from an earlier archive are then
                // replaced.
                it.delete()
                it.mkdirs()
                curDir.listFiles()!!.also { curFiles ->
                    if (curFiles.isEmpty()) {
                        return
                    }

                    for (file in curFiles) {
                        file.copyTo(
                            File("${it.path}${File.separator}${file.name}.last"),
                            overwrite = true
                        )
                        file.delete()
                    }
                }
            }

            curDir.delete()
        }
    }

    private fun resetFile(type: FileType, dirName: String): File {
        // buildPath already ends in a separator, so this yields <root>/<dirName>/download.json or
        // update.json.
        File("${buildPath(true, dirName)}${type.fileName}").also {
            if (it.exists()) {
                it.delete()
            }
            return it
        }
    }

    private fun buildPath(isInternal: Boolean, subPath: String): String {
        return "${getStorageRoot(true)}$subPath".let {
            if (isInternal) it + File.separatorChar else it
        }
    }

    /**
     * Throws IOException when the primary external files directory is unavailable. Both public
     * methods reach this through buildPath, so either may throw it.
     */
    private fun getStorageRoot(isInternal: Boolean): String {
        return run {
            ContextCompat.getExternalFilesDirs(ContactManager.context, null)[0]
                ?: throw IOException(
                    "Failed to mount external files directory. " +
                            "Please make sure your device is not connected to any external device. " +
                            "If this is not the case try to reboot your device to eliminate this problem."
                )
        }.absolutePath.let { if (isInternal) it + File.separatorChar else it }
    }

}
