/*
 * Helpers for the cleaner. One guard rejects calls made outside the library's coroutine scope, two
 * recursive checks measure size and search extensions over a file tree, and one shortcut pairs a
 * delete status with its item.
 */
package com.evsatro.cloudikecleaner.utils

import com.evsatro.cloudikecleaner.core.data.types.DeleteStatus
import com.evsatro.cloudikecleaner.core.data.items.CleanableItem
import com.evsatro.cloudikecleaner.core.data.dto.DeleteResultDto
import kotlinx.coroutines.CoroutineName
import java.io.File
import kotlin.coroutines.CoroutineContext
import kotlin.io.extension

// Only coroutines started in the library's own scope carry this coroutine name.
internal fun CoroutineContext.requireCleanerScope() {
    // Throws IllegalArgumentException with a usage example when the context has no coroutine name
    // or a different one.
    require(this[CoroutineName]?.name == "CLEANER_SCOPE_NAME") {
        buildString {
            append("This method can only be run from the library CoroutineScope!\n")
            append("    Example:\n")
            append("        CleanerManagerFactory.cleanerManager.scope.launch {\n")
            append("            CleanerManagerFactory.cleanerManager.downloads.analyze()\n")
            append("        }\n")
        }
    }
}

internal fun File.calculateSize(): Long {
    if (!this.exists()) return 0
    // listFiles is non-null only for a directory it can list, so a directory adds its own length
    // to its children's recursive sizes. A plain file, or a directory that can't be listed,
    // returns just its own length.
    return listFiles()?.let {
        var sum = length()
        it.forEach { file ->
            sum += file.calculateSize()
        }
        sum
    } ?: this.length()
}

/**
 * Checks the file's own extension first, then searches children depth-first and stops at the first
 * match. The comparison is exact, so "JPG" does not match "jpg".
 */
internal fun File.hasFileWithExtension(extensions: List<String>): Boolean {
    if (!this.exists()) return false
    if (extension in extensions) return true
    return listFiles()?.any {
        it.hasFileWithExtension(extensions)
    } ?: false
}

internal fun DeleteStatus.createDeleteResult(data: CleanableItem) = DeleteResultDto(this, data)
