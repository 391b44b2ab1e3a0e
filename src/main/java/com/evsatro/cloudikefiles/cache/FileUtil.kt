/*
 * Recursively sums file sizes under a directory, counting missing or unreadable paths as zero.
 * Also holds the regex of characters rejected in file names.
 */
package com.evsatro.cloudikefiles.cache

import java.io.File

object FileUtil {

    val pattern = Regex("[\\\\/:*?\"<>|]")

    fun computeSize(dir: File, exclude: ArrayList<File>? = null): Long {
        if (dir.exists() && dir.canRead()) {
            if (dir.isFile) {
                return dir.length()
            }
            val files = dir.listFiles()
            if (files != null && files.isNotEmpty()) {
                var size: Long = 0
                for (file in files) {
                    // The exclusion applies only to direct children: the recursive call passes no
                    // exclude list, so matches deeper in the tree are still counted.
                    exclude?.let {
                        if (it.contains(file)) continue
                    }
                    size += if (file.isFile) file.length() else computeSize(file)
                }
                return size
            }
        }
        // Missing or unreadable directories, an empty directory or a failed listing all yield 0.
        return 0
    }

    fun freeSpace(dir: File): Long {
        return dir.freeSpace
    }

}
