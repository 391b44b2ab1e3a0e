/*
 * Records an opened file's absolute path, its last modification time and its directory.
 */
package com.evsatro.evsatro.ui.files.utils

data class OpenedFileInfo(
    val absolutePath: String?,
    val lastModified: Long,
    val dir: String?
)
