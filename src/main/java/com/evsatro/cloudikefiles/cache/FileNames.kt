/*
 * Path helpers that never return a null parent and fall back to the root directory instead. A
 * validator maps a file name to the first rule it breaks, or to null if it passes them all.
 */
package com.evsatro.cloudikefiles.cache

import com.evsatro.cloudikefiles.core.exception.InvalidFileNameException
import java.io.File

fun File.safeParent() = parentFile ?: File("/")

fun parentPath(path: String): String = File(path).safeParent().absolutePath

/**
 * Collapses any trailing slashes into one, e.g. "a//" becomes "a/" and "a" becomes "a/".
 */
fun String.withTrailingSlash(): String = trimEnd('/') + "/"

fun validateFileName(fileName: String): InvalidFileNameException.ErrorCode? =
    when {
        fileName.length > 255 -> InvalidFileNameException.ErrorCode.INVALID_LENGTH
        fileName.startsWith(" ") -> InvalidFileNameException.ErrorCode.STARTS_WITH_SPACE
        fileName.endsWith(".") -> InvalidFileNameException.ErrorCode.ENDS_WITH_DOT
        fileName.endsWith(" ") -> InvalidFileNameException.ErrorCode.ENDS_WITH_SPACE
        FileUtil.pattern.containsMatchIn(fileName) -> InvalidFileNameException.ErrorCode.INVALID_SYMBOLS
        else -> null
    }
