/*
 * Wraps a path in a File, caching its name and extension at construction while reading length,
 * modification time and existence from disk on each access.
 */
package com.evsatro.cloudikephotos.util

import java.io.File

class FileInfo(
    val path: String
) {
    private val file: File by lazy { File(path) }

    /**
     * Read during construction, so the lazy file is created immediately.
     */
    val name: String = file.name
    val extension: String = file.extension
    val length: Long get() = file.length()
    val lastModified get() = file.lastModified()

    fun exists() = file.exists()
    fun isFile() = file.isFile

    override fun toString(): String {
        return "path: '$path', lastModified: $lastModified, " +
                "exists: ${exists()}, isFile: ${isFile()}"
    }
}
