/*
 * IOException for a rejected file name: errorCode tells which naming rule failed, with optional
 * uri, name and details.
 */
package com.evsatro.cloudikefiles.core.exception

import android.net.Uri
import java.io.IOException

class InvalidFileNameException(
    val errorCode: ErrorCode,
    private val uri: Uri?,
    private val fileName: String?,
    private val details: String?,
) : IOException() {
    enum class ErrorCode {
        INVALID_LENGTH, STARTS_WITH_SPACE, ENDS_WITH_DOT,
        ENDS_WITH_SPACE, INVALID_SYMBOLS,
    }
}
